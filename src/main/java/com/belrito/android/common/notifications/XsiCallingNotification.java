/*
 * Builds the non-dismissable XSI calling notification on the low importance ongoing call channel;
 * a tap opens the XSI call intent from CallController's intent helper.
 */
package com.belrito.android.common.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.belrito.android.common.calls.controller.CallController;

public class XsiCallingNotification
{
	public static Notification buildXsiCallingNotification(Context ctx)
	{
		String contentText = ctx.getString(com.ikusicloud.SmartParrot.R.string.accessibility_showcallcontrol);

		Intent intent = CallController.getInstance().getCallIntentHelper().createXsiCallIntent();

		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Unlike the ongoing VoIP notification, it asks for default lights and has no large icon.
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx, "Ongoing call")
				.setSmallIcon(com.ikusicloud.SmartParrot.R.drawable.status_icon)
				.setContentTitle(contentText)
				.setContentText(ctx.getString(com.ikusicloud.SmartParrot.R.string.ongoing_call))
				.setContentIntent(contentIntent)
				.setOngoing(true)
				.setDefaults(Notification.DEFAULT_LIGHTS);

		return notificationBuilder.build();
	}
}
