/*
 * Builds the missed call notification on the high importance call channel. The text depends on the
 * count and the last caller, and a tap opens the given activity with the missed calls action.
 */
package com.belrito.android.common.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.helper.IntentFactory;
import com.belrito.android.helper.UserAgentHelper;

import com.ikusicloud.SmartParrot.R;

public class MissedCallNotification
{
	public static Notification buildMissedCallNotification(Context ctx, String lastRemoteUri, int newMissedCallsCount,
	                                                       Class<?> activityClass)
	{
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx, "Call (Missed, VM, RingSplash)")
				.setSmallIcon(R.drawable.status_icon)
				.setContentTitle(CallController.getInstance().getApplicationName());

		String message = ctx.getString(R.string.missed_calls);
		// A count above 1 uses the count text; otherwise a non-empty remote URI names the caller,
		// and failing both the plain text is kept. For example, a count of 3 ignores the URI.
		if (newMissedCallsCount > 1)
		{
			try
			{
				// If formatting with the argument throws, the unformatted string is used instead.
				message = ctx.getString(R.string.missed_calls_count, newMissedCallsCount);
			}
			catch (Exception e)
			{
				message = ctx.getString(R.string.missed_calls_count);
			}
		}
		else if (!TextUtils.isEmpty(lastRemoteUri))
		{
			try
			{
				message = ctx.getString(R.string.missed_calls_from, lastRemoteUri);
			}
			catch (Exception e)
			{
				message = ctx.getString(R.string.missed_calls_from);
			}
		}

		mBuilder.setContentText(message);

		Intent intent = IntentFactory.newIntent(ctx, activityClass);
		intent.setAction("action_missed_calls");

		// The action set above keeps this PendingIntent apart from the voicemail and ring splash
		// ones, which also use request code 0.
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(contentIntent);

		// missed calls and voicemail notifications
		mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
		// Sound is set on the builder as well as on the channel; from Android O the channel's
		// settings are what apply.
		mBuilder.setSound(UserAgentHelper.getMessageUri(ctx));

		return mBuilder.build();
	}
}
