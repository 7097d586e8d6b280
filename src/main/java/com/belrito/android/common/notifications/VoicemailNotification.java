/*
 * Builds the new voicemail notification, wording its text by the count and opening the given
 * activity with the voicemail action when tapped.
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

public class VoicemailNotification
{
	public static Notification buildVoicemailNotification(Context context, int newVoicemailCount, Class<?> activityClass)
	{
		Intent intent = IntentFactory.newIntent(context, activityClass);
		intent.setAction("action_voicemail");

		// Kept apart from the missed call PendingIntent only by the action set above, since both
		// use request code 0.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		String message;
		try
		{
			// The count text is built first; if formatting throws, the unformatted string is used.
			message = context.getString(R.string.notify_new_voicemail_counts, newVoicemailCount);
		}
		catch (Exception e)
		{
			message = context.getString(R.string.notify_new_voicemail_counts);
		}

		// Exactly one voicemail switches to the singular string, so a count of 1 gives the
		// singular text while 0 or 2 give the plural.
		if (newVoicemailCount == 1)
		{
			message = context.getString(R.string.notify_new_voicemail_count);
		}

		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(context, "Call (Missed, VM, RingSplash)")
				.setSmallIcon(R.drawable.ic_stat_voicemail)
				.setContentTitle(context.getString(R.string.new_voicemail))
				.setContentText(message)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				// missed calls and voicemail notifications
				.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
				.setSound(UserAgentHelper.getMessageUri(context));

		return mBuilder.build();
	}

}
