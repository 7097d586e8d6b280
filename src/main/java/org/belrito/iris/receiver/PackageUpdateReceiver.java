package org.belrito.iris.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.belrito.android.log.AppLogger;

import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.widget.CallFeatureWidgetProvider;
import org.belrito.iris.widget.IrisWidgetProvider;

/**
 * Package added/removed/changed broadcasts, registered by the home screen at run time (Android O
 * and later do not deliver them to manifest receivers). When this app's own package changes, for
 * example when the home screen enables or disables a widget or the launcher alias, both home-screen
 * widgets are asked to redraw.
 */
public class PackageUpdateReceiver extends BroadcastReceiver {

    private static final String TAG = PackageUpdateReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        // Package broadcasts carry a package: URI, whose scheme-specific part is the package name.
        String packageName = data != null ? data.getSchemeSpecificPart() : null;
        AppLogger.logDebug(TAG, "Package update " + intent.getAction() + " for " + packageName);
        // Other packages are ignored; a missing URI gives null, which fails this check too.
        if (!context.getPackageName().equals(packageName)) {
            return;
        }

        // Explicit intents, so only this app's widget providers receive the refresh.
        Intent refreshCallWidget = new Intent(context, CallFeatureWidgetProvider.class);
        refreshCallWidget.setAction("connect.widget.REFRESH_VIEW");
        context.sendBroadcast(refreshCallWidget);

        Intent refreshUnreadWidget = new Intent(context, IrisWidgetProvider.class);
        refreshUnreadWidget.setAction("connect.message.UPDATE_UNREAD_COUNT");
        // The current stored unread count travels with the refresh.
        refreshUnreadWidget.putExtra("unreadcount", PreferenceUtil.getUserInt("notification_unread_count", 0));
        context.sendBroadcast(refreshUnreadWidget);
    }
}
