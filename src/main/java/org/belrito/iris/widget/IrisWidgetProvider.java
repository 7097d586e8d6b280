package org.belrito.iris.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.belrito.android.log.AppLogger;
import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.activity.SplashActivity;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Home-screen widget showing the number of unread messages. It is redrawn on APPWIDGET_UPDATE and
 * on connect.message.UPDATE_UNREAD_COUNT, which IrisApp sends with the new count ("unreadcount")
 * after storing it in the "notification_unread_count" preference. Tapping it opens the app.
 */
public class IrisWidgetProvider extends AppWidgetProvider {

    private static final String TAG = IrisWidgetProvider.class.getSimpleName();
    private static final String ACTION_UPDATE_UNREAD_COUNT = "connect.message.UPDATE_UNREAD_COUNT";

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (ACTION_UPDATE_UNREAD_COUNT.equals(intent.getAction())) {
            int unreadCount = intent.getIntExtra("unreadcount",
                    PreferenceUtil.getUserInt("notification_unread_count", 0));
            updateWidgets(context, unreadCount);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidgets(context, PreferenceUtil.getUserInt("notification_unread_count", 0));
    }

    private void updateWidgets(Context context, int unreadCount) {
        AppLogger.logDebug(TAG, "Updating unread count widget: " + unreadCount);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, IrisWidgetProvider.class));
        if (widgetIds == null || widgetIds.length == 0) {
            return;
        }

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_unread_count);
        if (unreadCount > 0) {
            views.setTextViewText(R.id.unreadcount, unreadCount > 99 ? "99+" : String.valueOf(unreadCount));
            views.setViewVisibility(R.id.unreadcount, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.unreadcount, View.GONE);
        }

        Intent launchIntent = new Intent(context, SplashActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        views.setOnClickPendingIntent(R.id.widget_top_layout_container,
                PendingIntent.getActivity(context, 0, launchIntent, 0));

        appWidgetManager.updateAppWidget(widgetIds, views);
    }
}
