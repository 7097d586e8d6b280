/*
 * Creates the app's notification channels and shows or cancels the voicemail, missed call, XSI
 * calling and ring splash notifications, each under its own fixed notification id. It also starts
 * and stops the foreground service that shows the in-call state, and runs the start and the stop
 * one after the other through a shared lock. Voicemail and missed call changes are also forwarded
 * to registered MessageNotifiable listeners. The builders in this package supply the Notification
 * objects, and the channel ids they pass must match the ones created here.
 */
package com.belrito.android.common.notifications;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.log.AppLogger;
import com.belrito.android.service.IncallStateNotificationForegroundService;

import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;
import java.util.List;

public class CallNotificationManager
{
	private static final String TAG = AppLogger.buildCcTag(CallNotificationManager.class);

	private Context context;
	private CallController callController;
	/**
	 * Listeners for voicemail and missed call events. Null is never added, and removal matches by
	 * equals.
	 */
	private List<MessageNotifiable> messageNotifiables = new ArrayList<>();

	private Class<?> activityClass;
	private NotificationManager notificationManager;

	private final Object lock = new Object();   // Helper for synchronization.

	public CallNotificationManager(Context ctx, CallController callController, Class<?> activityClass)
	{
		AppLogger.logMessage(TAG, "CallNotificationManager()#");
		this.context = ctx;
		this.callController = callController;
		this.activityClass = activityClass;
		this.notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		// Channels exist only from Android O onward, so older versions skip creating them.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			// Call (Missed, VM, RingSplash)
			createNotificationChannel(notificationManager, "Call (Missed, VM, RingSplash)", ctx.getString(R.string.text_call), "android.resource://" + ctx.getPackageName() + "/" + R.raw.message);
			// Ongoing call
			NotificationChannel ongoingCallChannel = new NotificationChannel("Ongoing call", ctx.getString(R.string.ongoing_call), NotificationManager.IMPORTANCE_LOW);
			// Low importance with lights, vibration, badge and sound all off, unlike the high
			// importance call channel created above.
			ongoingCallChannel.enableLights(false);
			ongoingCallChannel.enableVibration(false);
			ongoingCallChannel.setShowBadge(false);
			ongoingCallChannel.setSound(null, null);
			ongoingCallChannel.setVibrationPattern(null);
			ongoingCallChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			notificationManager.createNotificationChannel(ongoingCallChannel);
		}
	}

	public void addMessageNotifiable(MessageNotifiable messageNotifiable)
	{
		if (messageNotifiable != null)
			messageNotifiables.add(messageNotifiable);
	}

	public void removeMessageNotifiable(MessageNotifiable messageNotifiable)
	{
		messageNotifiables.remove(messageNotifiable);
	}

	public void showVoicemailNotification(int newVoicemailCount)
	{
		Notification voicemailNotification = VoicemailNotification.buildVoicemailNotification(context, newVoicemailCount, activityClass);
		notifyVoicemailArrived(newVoicemailCount);
		// Id 7 is shared with cancelVoicemailNotification, and each new post replaces the earlier
		// voicemail notification.
		notificationManager.notify(7, voicemailNotification);
	}

	public void cancelVoicemailNotification()
	{
		notificationManager.cancel(7);
		// Listeners hear that voicemail was read only after the notification has been removed.
		notifyVoicemailRead();
	}

	/**
	 * Starting and stopping of the service share one lock
	 * so that they are done in sequential order.
	 */
	public void startCallingNotificationService(Call call)
	{
		// Starts while holding the lock, so a pending stop in cancelCallingNotification runs
		// either wholly before or wholly after this start.
		synchronized (lock)
		{
			AppLogger.logDebug(TAG, "startCallingNotificationService");
			Intent serviceIntent = new Intent(context, IncallStateNotificationForegroundService.class);
			// Passes the call id under call_id_extra; a null call throws here before the service
			// is started.
			serviceIntent.putExtra("call_id_extra", call.getId());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				// From Android O, a start from the background must use startForegroundService, and
				// the service then has to enter the foreground itself.
				context.startForegroundService(serviceIntent);
			}
			else
			{
				context.startService(serviceIntent);
			}
		}
	}

	/**
	 * Starting and stopping of the service share one lock
	 * so that they are done in sequential order.
	 * Waits up to five seconds for the service to run in the foreground before stopping it.
	 */
	public void cancelCallingNotification()
	{
		AppLogger.logDebug(TAG, "cancelCallingNotification");
		// Runs on its own thread because the wait below can block for several seconds.
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				synchronized (lock)
				{
					// Checks once a second, up to five times, and stops the service at the first
					// check that finds it in the foreground. If no check does, the loop ends after
					// about five seconds without calling stopService.
					int retryCount = 5;
					for (int i = 0; i < retryCount; ++i)
					{
						if (isServiceRunning(context, IncallStateNotificationForegroundService.class))
						{
							Intent serviceIntent = new Intent(context, IncallStateNotificationForegroundService.class);
							context.stopService(serviceIntent);
							break;
						}
						try
						{
							// The lock is held while sleeping, so any
							// startCallingNotificationService call waits until this loop ends.
							Thread.sleep(1000);
						}
						catch (InterruptedException ignored)
						{
						}
					}
				}
			}
		};
		thread.start();
	}

	private static boolean isServiceRunning(Context context, Class<?> cls)
	{
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager != null)
		{
			for (ActivityManager.RunningServiceInfo runningService : activityManager.getRunningServices(Integer.MAX_VALUE))
			{
				// Only a match that is in the foreground counts, so a service that is running but
				// not yet in the foreground is reported as not running.
				if (cls.getName().equals(runningService.service.getClassName()) && runningService.foreground)
				{
					return true;
				}
			}
			return false;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Synchronized on this object rather than on lock, so it does not wait for a service start or
	 * stop.
	 */
	public synchronized void showXsiCallingNotification()
	{
		AppLogger.logDebug(TAG, "showXsiCallingNotification");
		Notification notification = XsiCallingNotification.buildXsiCallingNotification(context);
		// Id 9 pairs with cancelXsiCallingNotification.
		notificationManager.notify(9, notification);
	}

	public synchronized void cancelXsiCallingNotification()
	{
		AppLogger.logDebug(TAG, "cancelXsiCallingNotification");
		notificationManager.cancel(9);
	}


	public void showMissedCallsNotification(String remoteUri)
	{
		AppLogger.logDebug(TAG, "showMissedCallsNotification");
		// The controller is told of the new missed call before its count is read for the
		// notification text.
		CallController.getInstance().notifyNewMissedCall();
		notificationManager.notify(8, MissedCallNotification.buildMissedCallNotification(context, remoteUri, callController.getNewMissedCallsCount(), activityClass));
		notifyMissedCall();
	}

	public void cancelMissedCallsNotification()
	{
		CallController.getInstance().notifyNewMissedCallsResolved();
		notificationManager.cancel(8);
		notifyMissedCallRead();
	}

	public void showRingSplashNotification()
	{
		Notification notification = RingSplashNotification.buildRingSplashNotification(context, activityClass);
		// Posted under id 10; the builder sets auto cancel, so a tap removes it.
		notificationManager.notify(10, notification);
	}

	//region Notify message controller

	private void notifyVoicemailArrived(int newVoicemailCount)
	{
		AppLogger.logDebug(TAG, "notifyVoicemailArrived# ");
		for (MessageNotifiable x : messageNotifiables)
		{
			if (x != null)
			{
				x.onVoicemailArrived(newVoicemailCount);
			}
		}
	}

	private void notifyVoicemailRead()
	{
		AppLogger.logDebug(TAG, "notifyVoicemailRead#started");

		for (MessageNotifiable x : messageNotifiables)
		{
			if (x != null)
			{
				x.onVoicemailRead();
			}
		}

		AppLogger.logDebug(TAG, "notifyVoicemailRead#finished");
	}

	private void notifyMissedCall()
	{
		AppLogger.logDebug(TAG, "notifyMissedCall# ");
		for (MessageNotifiable x : messageNotifiables)
		{
			if (x != null)
			{
				x.onMissedCall();
			}
		}
	}

	private void notifyMissedCallRead()
	{
		AppLogger.logDebug(TAG, "notifyMissedCallRead#started");

		for (MessageNotifiable x : messageNotifiables)
		{
			if (x != null)
			{
				x.onMissedCallRead();
			}
		}

		AppLogger.logDebug(TAG, "notifyMissedCallRead#finished");
	}
	//endregion

	@TargetApi(Build.VERSION_CODES.O)
	public static void createNotificationChannel(NotificationManager notificationManager, String id, String name, String soundUri)
	{
		// Creating a channel whose id already exists does not change that channel's importance or
		// sound, so later edits here do not reach installs that already have it.
		NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
		channel.enableLights(true);
		channel.enableVibration(true);
		channel.setShowBadge(true);
		AudioAttributes att = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
		channel.setSound(Uri.parse(soundUri), att);
		channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		notificationManager.createNotificationChannel(channel);
	}
}
