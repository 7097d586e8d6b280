/*
 * Builds the non-dismissable ongoing call notification on the low importance ongoing call channel.
 * One form is for a given call, using its name and image, and the other is for no specific call. A
 * tap opens the intent that CallController's intent helper creates for the call id.
 */
package com.belrito.android.common.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;

public class OngoingCallNotification
{
	public static Notification buildOngoingCallNotification(Context ctx, Call call)
	{
		// Fallback title used when the call has no display name.
		String contentText = ctx.getString(com.ikusicloud.SmartParrot.R.string.callingnull);
		String name = call.getDisplayName();
		if (!TextUtils.isEmpty(name))
		{
			contentText = name;
		}
		Intent contentIntent = CallController.getInstance().getCallIntentHelper().createVoipCallIntent(call.getId());

		// Request code 0 with FLAG_UPDATE_CURRENT: PendingIntents whose intents differ only in
		// extras are treated as one, and the newest extras are kept.
		PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// setOngoing keeps the user from swiping the notification away while the call lasts.
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx, "Ongoing call")
				.setSmallIcon(com.ikusicloud.SmartParrot.R.drawable.status_icon)
				.setLargeIcon(CallController.getInstance().getCallNotificationDisplayImage(call))
				.setContentTitle(contentText)
				.setContentText(ctx.getString(com.ikusicloud.SmartParrot.R.string.ongoing_call))
				.setContentIntent(pendingIntent)
				.setOngoing(true);
		return notificationBuilder.build();
	}

	public static Notification buildOngoingCallNotification(Context ctx)
	{
		String contentText = ctx.getString(com.ikusicloud.SmartParrot.R.string.callingnull);
		// Passes -1 as the call id because no call is given.
		Intent contentIntent = CallController.getInstance().getCallIntentHelper().createVoipCallIntent(-1);

		PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx, "Ongoing call")
				.setSmallIcon(com.ikusicloud.SmartParrot.R.drawable.status_icon)
				.setContentTitle(contentText)
				.setContentText(ctx.getString(com.ikusicloud.SmartParrot.R.string.ongoing_call))
				.setContentIntent(pendingIntent)
				.setOngoing(true);
		return notificationBuilder.build();
	}
}
