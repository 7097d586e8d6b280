/*
 * Builds the tappable ring splash notification on the high importance call channel, opening the
 * given activity with the ring splash action.
 */
package com.belrito.android.common.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.belrito.android.helper.IntentFactory;
import com.belrito.android.helper.UserAgentHelper;

import com.ikusicloud.SmartParrot.R;

public class RingSplashNotification
{
	public static Notification buildRingSplashNotification(Context context, Class<?> activityClass)
	{
		String title = context.getString(R.string.ring_splash_notification_title);
		String content = context.getString(R.string.ring_splash_notification_content);

		Intent intent = IntentFactory.newIntent(context, activityClass);
		intent.setAction("action_ring_splash");

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Auto cancel removes it once tapped. setPriority(1) is NotificationCompat's high
		// priority, which only has effect before Android O, where channel importance takes over.
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "Call (Missed, VM, RingSplash)")
				.setSmallIcon(R.drawable.status_icon)
				.setContentText(content)
				.setContentTitle(title)
				.setContentIntent(contentIntent)
				.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
				.setSound(UserAgentHelper.getMessageUri(context))
				.setAutoCancel(true)
				.setPriority(1);

		return notificationBuilder.build();
	}
}
