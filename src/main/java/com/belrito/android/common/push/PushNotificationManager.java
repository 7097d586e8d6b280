/*
 * Queues push payloads whose registration ID matches the stored one as typed notification objects,
 * then drains the queue from its head. Each item that is handled triggers a recursive call for the
 * next. Voice mail and ring splash items are handled at once, while call items wait until SIP is
 * connected. When SIP is down but a UC configuration exists, the manager registers itself as a
 * connection listener, starts a push-triggered login and resumes from the login callback on a new
 * thread. The shared deadline, reset by every accepted push, limits how long those retries go on.
 */
package com.belrito.android.common.push;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.ServicePreferences;
import com.belrito.android.common.connection.SipConnectionListener;
import com.belrito.android.common.connection.SipConnectionManager;
import com.belrito.android.log.AppLogger;
import com.belrito.android.log.ToastUtils;

import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Push notification manager.
 */
public class PushNotificationManager implements SipConnectionListener {
	private static final String TAG = AppLogger.buildCcTag(PushNotificationManager.class);

	/**
	 * Processed in order from index 0; additions and the synchronized block in
	 * processNextNotification both lock on this list.
	 */
	private final ArrayList<PushNotification> pendingNotifications = new ArrayList<PushNotification>();
	/**
	 * Set to two minutes after the latest accepted push. The initial -1 makes the deadline check
	 * in onSipQuickLoginCompleted fail until a push has been accepted, so until then only a live
	 * connection resumes processing.
	 */
	private long deadlineMillis = -1;

	/**
	 * Called when new push notification receipt.
	 * 
	 * @param data push notification payload
	 * @return true if the notification was queued
	 */
	public boolean onNewPushNotification(HashMap<String, String> data) {
		AppLogger.logDebug(TAG, "[TESTING] onNewPushNotification");
		// A payload is accepted only when a registration ID is stored and the payload's
		// "registrationId" matches it exactly. Otherwise nothing is queued and false is returned.
		String registrationId = com.belrito.android.common.config.ServicePreferences.getPushRegistrationId();
		String pnRegId = (String) data.get("registrationId");
		if (!TextUtils.isEmpty(registrationId) && registrationId.equals(pnRegId)) {
			boolean accepted = false;
			// Only five type strings are recognised. Any other type, including a missing one,
			// leaves accepted false, so the payload is dropped and the deadline is left untouched.
			String type = data.get("type");

			if (PushNotification.newCallType.equals(type)) {
				NewCallNotification notification = new NewCallNotification();
				notification.loadFromData(data);
				synchronized (pendingNotifications) { pendingNotifications.add(notification); }
				accepted = true;
			} else if (PushNotification.deregType.equals(type)) {
				DeregisterNotification notification = new DeregisterNotification();
				notification.loadFromData(data);
				synchronized (pendingNotifications) { pendingNotifications.add(notification); }
				accepted = true;
			} else if (PushNotification.callUpdateType.equals(type)) {
				UccNotification notification = new UccNotification();
				notification.loadFromData(data);
				synchronized (pendingNotifications) { pendingNotifications.add(notification); }
				accepted = true;
			} else if (PushNotification.mwiType.equals(type)) {
				VoiceMailNotification notification = new VoiceMailNotification();
				notification.loadFromData(data);
				synchronized (pendingNotifications) { pendingNotifications.add(notification); }
				accepted = true;
			} else if (PushNotification.ringSplashType.equals(type)) {
				RingSplashNotification notification = new RingSplashNotification();
				notification.loadFromData(data);
				synchronized (pendingNotifications) { pendingNotifications.add(notification); }
				accepted = true;
			}

			if (accepted) {

				// Each accepted push moves the deadline forward; for example, pushes at 0 s and 90
				// s give a deadline of 210 s.
				deadlineMillis = System.currentTimeMillis() + 120 * 1000; // 2 minutes
				// Until CallController finishes initialising, items only accumulate. Processing
				// runs here on the caller's thread, or later through processNextInBackground.
				if (CallController.getInstance().isInitCompleted()) {
					processNextNotification();
				}

			}
			return accepted;
		}
		return false;
	}

	/**
	 * Drains the queue on a fresh thread, so the caller does not run the SIP checks or handlers
	 * itself.
	 */
	public void processNextInBackground() {
		new Thread() {
			@Override
			public void run() {
				processNextNotification();
			}
		}.start();
	}

	/**
	 * Handles only the queue head. Each branch that removes the head calls itself again, so the
	 * queue drains by recursion that re-enters the same reentrant monitor, and the recursion depth
	 * grows with the queue length. Branches that stop early either leave the head queued for a
	 * later login callback or clear the whole queue.
	 */
	private void processNextNotification() {

		AppLogger.logDebug(TAG, "[TESTING] processNextNotification size: " + pendingNotifications.size());

		// Runs before the lock is taken, on every call, including each recursive one.
		CallController.getInstance().getSipConnectionManager().checkSipConnection();

		synchronized (pendingNotifications) {

			if (pendingNotifications.size() > 0) {
				PushNotification notification = pendingNotifications.get(0);

				CallController controller = CallController.getInstance();
				SipConnectionManager sipCon = controller.getSipConnectionManager();
				Context ctx = controller.getContext();

				AppLogger.logDebug(TAG, "[TESTING] processNextNotification type: " + notification.getType());

				// A deregistration is removed first, and only the two known reasons trigger any
				// action. For any reason, processing stops here without recursing to the next
				// item.
				if (PushNotification.deregType.equalsIgnoreCase(notification.getType())) {
					pendingNotifications.remove(notification);
					String reason = ((DeregisterNotification) notification).getReason();
					if ("DeviceTokenLimitExceeded".equals(reason)) {
						// handle device token limit exceeded error:
						// show warning and clean settings
						ToastUtils.showToast(ctx, ctx.getString(R.string.push_notification_deregister));
						// Discards every item still queued, in both the non-UC and the UC case
						// below.
						pendingNotifications.clear();
						if (!controller.hasUCConfiguration()) {
							controller.clearRestoreInfo();
							ServicePreferences.setPushToken(null);
							ServicePreferences.setPushRegistrationId(null);
						} else {
							// handle uc logout logic
							controller.onPNForceLogout();
						}
					} else if ("RegistrationFailed".equals(reason)) {
						// handle registration failed error:
						// clean settings
						ServicePreferences.setPushToken(null);
						ServicePreferences.setPushRegistrationId(null);
						// In this case queued items are kept, but nothing continues processing
						// them from here.
						if (!controller.hasUCConfiguration()) {
							controller.clearRestoreInfo();
						} else {
							controller.refreshPushToken();
						}
					}
				} else if (PushNotification.mwiType.equals(notification.getType())) {
					// Voice mail and ring splash items are handled whatever the SIP state, then
					// processing moves on to the next item.
					pendingNotifications.remove(notification);
					// handle mwi notification
					controller.notifyVoiceMailMessageCountChanged(((VoiceMailNotification) notification).getNewVoiceMailCount());
					// push to continue processing
					processNextNotification();

				} else if (PushNotification.ringSplashType.equals(notification.getType())) {
					pendingNotifications.remove(notification);
					// handle ring splash notification
					controller.notifyRingSplash();
					// push to continue processing
					processNextNotification();

				} else if (controller.isSipActive()) {
					// process all notification within one connection session
					if (sipCon.isSipConnected()) {
						// While connected, each head item is dispatched and the recursion
						// continues, so a burst of queued calls is delivered within one connection
						// session.
						AppLogger.logVerbose(TAG, "[reconnectSip] handle notification");

						// process notification
						pendingNotifications.remove(notification);
						if (PushNotification.newCallType.equalsIgnoreCase(notification.getType())) {
							// The whole received payload, not the parsed fields, is handed to the
							// SIP call manager.
							controller.getSipCallManager().handlePushNotification(((NewCallNotification) notification).getRawData());
							controller.onNewCallPushNotification();
						} else if (PushNotification.uccType.equals(notification.getType())) {
							controller.getSipCallManager().handlePushNotification(((UccNotification) notification).getData());
						}

						// push to continue processing
						processNextNotification();
					} else if (controller.hasUCConfiguration()) {
						// wait till connection with server established and try
						// to connect
						AppLogger.logVerbose(TAG, "[reconnectSip] initSIPFromPush ");
						// The head stays queued. The login callbacks remove this listener again
						// and resume processing.
						sipCon.addListener(this);
						sipCon.initSipFromPush();
					} else {
						AppLogger.logError(TAG, "[reconnectSip] initSIPFromPush - there is no cached config");
						// SIP is active but there is no cached configuration to log in with, so
						// nothing can be delivered and the whole queue is dropped.
						pendingNotifications.clear();
					}
				} else {
					AppLogger.logError(TAG, "[reconnectSip] initSIPFromPush - SIP is not enabled.");
					// With SIP disabled, a new call is shown as missed only when its sender is
					// non-empty. The queue is then dropped in every case.
					if (PushNotification.newCallType.equalsIgnoreCase(notification.getType())) {
						String displayName = ((NewCallNotification) notification).getSender();
						if (!TextUtils.isEmpty(displayName)) {
							controller.getAppNotificationManager().showMissedCallsNotification(displayName);
						}
					}

					pendingNotifications.clear();
				}
			}
		}

	}

	@Override
	public void onSipLoginCompleted() {
		AppLogger.logVerbose(TAG, "[reconnectSip] onSipLoginCompleted");
		// A full login is handled exactly like a quick login.
		onSipQuickLoginCompleted();
	}

	@Override
	public void onSipQuickLoginCompleted() {
		AppLogger.logVerbose(TAG, "[reconnectSip] onSipQuickLoginCompleted");
		SipConnectionManager connectionManager = CallController.getInstance().getSipConnectionManager();
		// Works as a one-shot: the listener is removed before deciding, and
		// processNextNotification adds it again if it still has to wait.
		connectionManager.removeListener(this);
		// Processing resumes if connected, or if still within two minutes of the last accepted
		// push even when not connected. In the not-connected case it starts another login. For
		// example, with a push accepted at 0 s, a failed login at 90 s retries, while one at 130 s
		// clears the queue.
		if (connectionManager.isSipConnected() || System.currentTimeMillis() < deadlineMillis) {

			// Processing runs on a new thread rather than inside the callback.
			new Thread() {
				@Override
				public void run() {
					// handle pending notifications
					processNextNotification();
				}
			}.start();
		} else {
			// else skip notifications
			AppLogger.logError(TAG, "[reconnectSip] initSIPFromPush - failed after two minutes - can't connect to server, do nothing");
			synchronized (pendingNotifications) { pendingNotifications.clear(); }
		}
	}

	@Override
	public void onSipLogoutCompleted() {
		AppLogger.logVerbose(TAG, "[reconnectSip] onSipLogoutCompleted");
		// restore callcontroller state
		SipConnectionManager connectionManager = CallController.getInstance().getSipConnectionManager();
		// Logout also ends the wait and resets the controller's restore info. Queued items are
		// left in place.
		connectionManager.removeListener(this);
		CallController.getInstance().clearRestoreInfo();
	}
	
	
	@Override
	public void onCallFunctionalityAvailable() {
		// Availability changes are only logged and do not resume processing.
		AppLogger.logVerbose(TAG, "[reconnectSip] onCallFunctionalityAvailable");
	}

	@Override
	public void onCallFunctionalityUnavailable() {
		AppLogger.logVerbose(TAG, "[reconnectSip] onCallFunctionalityUnavailable");
	}
}
