/*
 * Tracks the SIP registration and the push-notification registration as two integer state
 * machines, driven by VoIP callbacks (onSipConnected, onSipDisconnected, onSipConnectionFailed),
 * push callbacks and network-change events. Connect, resume and logout requests set a state first
 * and then run the blocking connect or disconnect step on a short-lived thread. The callbacks read
 * the state that was set before them to decide which listener event to fire. One backoff thread
 * re-checks connectivity every 5 to 60 seconds and restarts SIP or push when either is down while
 * a network is up. XSI call settings are loaded separately through initXsi.
 */
package com.belrito.android.common.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.belrito.android.common.callfunctions.CallRecordingManager;
import com.belrito.android.common.config.AppPreferences;
import com.belrito.android.common.config.ServicePreferences;
import com.belrito.android.helper.AppUtils;
import com.belrito.android.helper.JidUtils;
import com.belrito.android.helper.UserAgentHelper;
import com.belrito.android.log.AppLogger;
import com.belrito.android.log.ToastUtils;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.CallSettings2;
import com.belrito.android.xsilibrary.core.MobilityNumber;
import com.belrito.android.xsilibrary.exception.XsiException;

import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class SipConnectionManager implements SipConnectionHandler
{
	private static final String logTag = AppLogger.buildCcTag(SipConnectionManager.class);

	private Context context;
	private String sipConfiguration;
	/**
	 * True only when the constructor got a non-empty configuration; every connect, disconnect or
	 * failure callback clears it, so onSipQuickLoginCompleted can fire at most once, on the first
	 * successful connect out of state 0.
	 */
	private boolean quickLoginPending;

	/**
	 * Updated only when onNetworkStateChange sees a changed and connected network, so it keeps its
	 * last value while offline.
	 */
	private boolean onMobileNetwork;

	// SIP states: 0 connecting, 1 connected, 3 disconnected, 7 logging out, 9 resuming,
	// 11 single disconnecting, 13 logout pending
	private volatile int sipState = 3;
	// Push states: 0 registering, 1 registered, 3 unregistered, 5 reconnecting
	private volatile int pushState = 3;
	/**
	 * At most one instance at a time; created and cleared only inside the synchronized start/stop
	 * methods.
	 */
	private ReconnectThread reconnectThread;

	/**
	 * Copy-on-write so callbacks arriving on background threads can iterate while listeners are
	 * added or removed.
	 */
	private final CopyOnWriteArrayList<SipConnectionListener> listeners = new CopyOnWriteArrayList<SipConnectionListener>();
	private ConnectivityManager connectivityManager;

	/**
	 * The initial null always differs from currentNetworkId(), which never returns null, so the
	 * first network event always counts as a change.
	 */
	private String previousNetworkId = null;
	private boolean previousNetworkConnected = false;

	public SipConnectionManager(Context context, String sipConfiguration)
	{
		this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		this.context = context;
		this.sipConfiguration = sipConfiguration;
		this.quickLoginPending = !TextUtils.isEmpty(sipConfiguration);
	}

	public void addListener(SipConnectionListener listener)
	{
		if (!listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}

	public void removeListener(SipConnectionListener listener)
	{
		listeners.remove(listener);
	}

	@Override
	public void reconnectSip2(String sipConfiguration)
	{
		AppLogger.logVerbose(logTag, "[reconnectSip] initSIP with config");

		// A null argument, or one equal to the stored configuration, means the stored
		// configuration is kept.
		boolean haveNewConfig = sipConfiguration != null && !sipConfiguration.equals(this.sipConfiguration);
		CallController controller = CallController.getInstance();
		boolean sipConnected = controller.getVoipManager().isSipConnected();

		// Already registered with the same configuration: only mark it connected and report login,
		// which also starts push registration when push is enabled.
		if (sipConnected && !haveNewConfig)
		{
			sipState = 1;
			notifyLoginCompleted();
		}
		else
		{
			this.sipConfiguration = haveNewConfig ? sipConfiguration : this.sipConfiguration;

			controller.recreateXsiManager();

			// Push disabled in the current configuration: mark push unregistered and unregister
			// any token that is still stored.
			boolean pnDisconnecting = !(controller.getUCConfiguration().isPushNotificationEnabled());

			if (pnDisconnecting)
			{
				pushState = 3;

				if (!TextUtils.isEmpty(ServicePreferences.getPushRegistrationId()))
				{
					controller.unregisterPushToken();
				}
			}

			// A live SIP connection is reconfigured in place rather than reinitialised.
			if (sipConnected)
			{
				AppLogger.logVerbose(logTag, "[reconnectSip] initSIP updateConfig");
				controller.getVoipManager().updateConfig(sipConfiguration, UserAgentHelper.getUserAgentBase(context), controller.getOwnLinePort());
			}
			else
			{
				initSip();
			}
		}
	}

	/**
	 * Initializes SIP stack from push notification.
	 */
	public void initSipFromPush()
	{
		AppLogger.logVerbose(logTag, "[reconnectSip] initSIPFromPush");
		initSip();
	}

	private void initSip()
	{
		// A second call while state is 0 (connecting) is ignored.
		if (!isSipConnecting())
		{
			AppLogger.logVerbose(logTag, "[reconnectSip] initSIP");

			sipState = 0;

			CallController controller = CallController.getInstance();

			boolean initialized = controller.getVoipManager().init(sipConfiguration, UserAgentHelper.getUserAgentBase(context), controller.getOwnLinePort());
			if (!initialized)
			{
				// Init failed: report login completed with state 3 so listeners stop waiting.
				sipState = 3;
				notifyLoginCompleted();
			}
			else if (!controller.isAudioEnabled() || (controller.getUCConfiguration().isVoipModeEnabled() && AppPreferences.isVoipModeActive() == false))
			{
				// Audio is off, or VoIP mode is configured but not switched on. No registration is
				// made, only an optional registration-less connection, and login is reported as
				// disconnected.
				if (CallController.getInstance().getUCConfiguration().isOneTimeVoipEnabled())
				{
					controller.getVoipManager().connectSipRegless();
				}

				sipState = 3;
				notifyLoginCompleted();
			}
			else
			{
				// The outcome arrives later through onSipConnected, onSipDisconnected or
				// onSipConnectionFailed.
				connectSipThread();
			}
		}
	}

	private void unloadSip()
	{
		stopReconnectThread();
		// Clearing the configuration means any later non-null configuration passed to
		// reconnectSip2 counts as new.
		sipConfiguration = null;
		CallController.getInstance().getVoipManager().unload();
	}

	private void connectSipThread()
	{
		new Thread("loginSIPThread")
		{
			public void run()
			{
				AppLogger.logVerbose(logTag, "[reconnectSip] connectSip");

				// When resuming (state 9), any registration-less connection is dropped before the
				// regular connect.
				if (sipState == 9 && CallController.getInstance().getUCConfiguration().isOneTimeVoipEnabled())
				{
					CallController.getInstance().getVoipManager().disconnectSipRegless();
				}

				boolean reconnecting = CallController.getInstance().getVoipManager().connectSip();

				if (reconnecting)
				{
					AppLogger.logDebug(logTag, "[reconnectSip] connectSip executed!");
				}
				else
				{
					// A false return is treated as a failed login.
					sipState = 3;
					notifyLoginCompleted();
				}
			}
		}.start();
	}

	private void restartSip()
	{
		// Skipped while logging out (7), connecting (0) or with a logout pending (13), so a retry
		// does not interfere with an operation already in progress.
		if ((sipState != 7) && (sipState != 0) && (sipState != 13))
		{
			AppLogger.logDebug(logTag, "[reconnectSip] reconnectSIP: oldSipState = " + sipState);
			// Setting state 3 first makes the next onSipConnected take its reconnected branch and
			// fire onCallFunctionalityAvailable.
			sipState = 3;
			CallController.getInstance().getVoipManager().reconnectSip();

			for (SipConnectionListener listener : listeners)
			{
				listener.onCallFunctionalityUnavailable();
			}
		}
	}

	public void onSipConnectionFailed(int errorCode)
	{
		AppLogger.logVerbose(logTag, "[reconnectSip] onConnectionFailed: oldSipState = " + sipState + " , error = " + errorCode);
		int oldSipState = sipState;
		sipState = 3;

		// Only a failure during the initial connect reports login completed; a failed retry just
		// stays at 3.
		if (oldSipState == 0)
		{
			notifyLoginCompleted();

			// Error codes 3 and 4 show the wrong-credentials toast.
			if (errorCode == 3 || errorCode == 4)
			{
				ToastUtils.showToast(context, context.getString(R.string.wrong_sip_credentials_message));
			}
		}

		quickLoginPending = false;
	}

	public void onSipConnected()
	{
		AppLogger.logVerbose(logTag, "[reconnectSip] onConnected: oldSipState = " + sipState);
		int oldSipState = sipState;
		sipState = 1;

		if (oldSipState == 0)
		{
			if (quickLoginPending)
			{
				for (SipConnectionListener listener : listeners)
				{
					listener.onSipQuickLoginCompleted();
				}
			}

			AppLogger.logVerbose(logTag, "[reconnectSip] onConnected - SIP connected");
			notifyLoginCompleted();
		}
		else if (oldSipState == 3 || oldSipState == 9)
		{
			AppLogger.logDebug(logTag, "[reconnectSip] sip reconnected");

			for (SipConnectionListener listener : listeners)
			{
				listener.onCallFunctionalityAvailable();
			}
		}
		else if (oldSipState == 13)
		{
			// A logout was requested while connecting: now that the connect has finished, switch
			// to logging out and disconnect. The resulting onSipDisconnected sees state 7 and
			// completes the logout.
			sipState = 7;
			CallController.getInstance().getVoipManager().disconnectSip();
		}

		quickLoginPending = false;
	}

	public void onSipDisconnected()
	{
		AppLogger.logVerbose(logTag, "[reconnectSip] onDisconnected: oldSipState = " + sipState);
		int oldSipState = sipState;
		sipState = 3;

		if (oldSipState == 0)
		{
			// Dropped during the initial connect: start backoff retries and still report login as
			// completed.
			startReconnectThread();
			notifyLoginCompleted();
		}
		else if (oldSipState == 7 || oldSipState == 13)
		{
			for (SipConnectionListener listener : listeners)
			{
				listener.onSipLogoutCompleted();
			}

			// Stops retries, clears the configuration and unloads the VoIP stack after listeners
			// have heard that logout completed.
			unloadSip();
		}
		else if (oldSipState == 1)
		{
			// Unexpected drop while connected: retries start.
			startReconnectThread();

			for (SipConnectionListener listener : listeners)
			{
				listener.onCallFunctionalityUnavailable();
			}
		}
		else if (oldSipState == 11)
		{
			// Single disconnect (11): listeners are told, but no retries start and the stack stays
			// loaded.
			for (SipConnectionListener listener : listeners)
			{
				listener.onCallFunctionalityUnavailable();
			}
		}

		quickLoginPending = false;
	}

	/**
	 * Synchronized because it is called from the caller's thread as well as from the login thread.
	 */
	private synchronized void notifyLoginCompleted()
	{
		if (sipState == 1)
		{
			boolean pushEnabled = CallController.getInstance().getUCConfiguration().isPushNotificationEnabled();
			if (pushEnabled)
			{
				if (!TextUtils.isEmpty(ServicePreferences.getPushToken()))
				{
					// Check that XSI Client is still available if we have a
					// push token when login is completed
					try
					{
						CallController.getInstance().getXsiManager();
					}
					catch (Exception e)
					{
					}
				}
				// Restore info is stored and push registration started (state 0); onPushRegistered
				// later moves push to state 1.
				CallController.getInstance().storeRestoreInfo(sipConfiguration);

				pushState = 0;
				CallController.getInstance().refreshPushToken();
			}
		}

		// Listeners are notified on success and on failure alike; they must check isSipConnected
		// to tell which.
		for (SipConnectionListener listener : listeners)
		{
			listener.onSipLoginCompleted();
		}
	}

	public boolean isSipConnecting()
	{
		return sipState == 0;
	}

	public boolean isSipConnected()
	{
		return (sipState == 1);
	}

	public boolean isOnMobileNetwork()
	{
		return onMobileNetwork;
	}

	public void initXsi()
	{
		// loadCallSettings makes blocking XSI requests, so a call from the main thread is moved to
		// a worker thread.
		if (AppUtils.isMainThread())
		{
			new Thread("InitXSIThread")
			{
				@Override
				public void run()
				{
					loadCallSettings();
				}
			}.start();
		}
		else
		{
			loadCallSettings();
		}
	}

	private void loadCallSettings()
	{
		CallController controller = CallController.getInstance();

		CallSettings2 callSettings = controller.getCachedCallSettingsData();

		if (callSettings == null)
		{
			// Nothing cached, fetch the call settings
			try
			{
				// A failed fetch leaves callSettings null, and nothing below runs.
				callSettings = controller.getCallSettingsData();
			}
			catch (XsiException e)
			{
			}
		}

		if (callSettings != null)
		{
			XsiClient client = controller.getXsiRequestManager();
			CallSettings.getInstance().setServiceInfo(client.buildServiceSettings(callSettings, CallSettings.getInstance().isBroadWorksVersionAbove20()));

			// Get identities from XSI if available
			if (CallSettings.getInstance().hasMobility() && CallSettings.getInstance().isBroadWorksVersionAbove21())
			{
				try
				{
					ArrayList<MobilityNumber> mobilityNumbers = client.getRemoteNumbers();

					// Each remote number matching the user's own number sets the identity flag
					// from its alerting state; if several match, the last one wins.
					for (MobilityNumber number : mobilityNumbers)
					{
						if (JidUtils.isSameNumber(number.getMobileNumber(), CallSettings.getInstance().getOwnPhoneNumber()))
						{
							CallSettings.getInstance().setIdentityEnabled(number.isAlerting());
						}
					}
				}
				catch (XsiException e)
				{
				}
			}

			if (callSettings.isFeatureSupported(219))
			{
				try
				{
					// A failed status request leaves the recording mode unchanged.
					CallRecordingManager.getInstance().setModeName(client.getServiceStatus());
				}
				catch (XsiException e)
				{
				}
			}
		}
	}

	/**
	 * Reconnects SIP or push when either has dropped while the network is up.
	 */
	public void checkSipConnection()
	{
		checkConnectivityState();
	}

	private void checkConnectivityState()
	{
		AppLogger.logDebug(logTag, "[reconnectSip] checkConnectivityState");

		if (hasNetwork())
		{
			// SIP counts as down only if the VoIP manager is not connected and VoIP mode is either
			// not required or switched on.
			boolean sipDisconnected = !(CallController.getInstance().getVoipManager().isSipConnected())
					&& (!CallController.getInstance().getUCConfiguration().isVoipModeEnabled() || AppPreferences.isVoipModeActive());

			// Push counts as down only at state 3; states 0 and 5 mean a registration is already
			// in progress.
			boolean pushDisconnected = CallController.getInstance().getUCConfiguration().isPushNotificationEnabled() && (pushState == 3);

			AppLogger.logDebug(logTag, "[reconnectSip] checkConnectivityState isSipDisconnected " + sipDisconnected + " arePNDisconnected " + pushDisconnected);

			if (sipDisconnected || pushDisconnected)
			{
				if (sipDisconnected)
				{
					restartSip();
				}

				if (pushDisconnected)
				{
					reconnectPush();
				}
			}
			else
			{
				// Both are up, so retries stop.
				stopReconnectThread();
			}
		}
		else
		{
			// With no network, listeners are told and retries stop, unless a call handover is in
			// progress. onNetworkStateChange starts retries again when the network changes.
			if (!CallController.getInstance().isCallHandoverInProgress())
			{
				for (SipConnectionListener listener : listeners)
				{
					listener.onCallFunctionalityUnavailable();
				}

				stopReconnectThread();
			}
		}
	}

	public boolean hasNetwork()
	{
		// getActiveNetworkInfo returns null when there is no default network.
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
		AppLogger.logVerbose(logTag, "[reconnectSip] hasNetwork " + isConnected);
		return isConnected;
	}

	private synchronized void startReconnectThread()
	{
		AppLogger.logVerbose(logTag, "[reconnectSip] startReconnectThread");
		// Calling it again while a thread runs has no effect.
		if (reconnectThread == null)
		{
			reconnectThread = new ReconnectThread();
			reconnectThread.start();
		}
	}

	private synchronized void stopReconnectThread()
	{
		AppLogger.logVerbose(logTag, "[reconnectSip] stopReconnectThread");
		if (reconnectThread != null)
		{
			reconnectThread.stopThread();
			// The reference is cleared at once, so a new thread can start while the old one
			// finishes its current pass.
			reconnectThread = null;
		}
	}

	private class ReconnectThread extends Thread
	{
		private static final int RECONNECT_INTERVAL_MIN = 5000;
		private static final int RECONNECT_INTERVAL_MAX = 60000;
		private boolean stopRequested;
		int intervalMs;

		public ReconnectThread()
		{
			intervalMs = RECONNECT_INTERVAL_MIN;
			stopRequested = false;
		}

		public void stopThread()
		{
			AppLogger.logVerbose(logTag, "[reconnectSip] stopReconnectThread");
			stopRequested = true;
			interrupt();
		}

		@Override
		public void run()
		{
			while (!stopRequested)
			{
				AppLogger.logVerbose(logTag, "[reconnectSip] runReconnectThread loop");

				try
				{
					// The interrupt from stopThread cuts the sleep short, and the flag check below
					// then ends the loop.
					Thread.sleep(intervalMs);
				}
				catch (InterruptedException e)
				{
				}

				if (stopRequested)
				{
					break;
				}

				checkConnectivityState();

				// checkConnectivityState may call stopReconnectThread on this very thread, which
				// sets the flag, so it is checked again here.
				if (stopRequested)
				{
					break;
				}

				if (intervalMs < RECONNECT_INTERVAL_MAX)
				{
					AppLogger.logDebug(logTag, "[reconnectSip] ReconnectThread - increment timeout");
					// The interval doubles each pass: 5000, 10000, 20000, 40000, then 80000 is
					// capped to 60000, where it stays.
					intervalMs *= 2;

					if (intervalMs > RECONNECT_INTERVAL_MAX)
					{
						intervalMs = RECONNECT_INTERVAL_MAX;
					}
				}
			}
		}
	}

	private void reconnectPush()
	{
		AppLogger.logDebug(logTag, "[reconnectSip] reconnectPN");
		// State 5 stops checkConnectivityState from requesting again until onPushUnavailable sets
		// state 3.
		pushState = 5;
		CallController.getInstance().refreshPushToken();
	}

	public void onPushRegistered()
	{
		pushState = 1;

		for (SipConnectionListener listener : listeners)
		{
			listener.onCallFunctionalityAvailable();
		}
	}

	public void onPushUnavailable()
	{
		pushState = 3;
		startReconnectThread();

		for (SipConnectionListener listener : listeners)
		{
			listener.onCallFunctionalityUnavailable();
		}
	}

	public boolean isPushConnected()
	{
		return pushState == 1;
	}

	public void resumeSip()
	{
		// State 9 makes connectSipThread drop the registration-less connection first, and makes
		// onSipConnected fire onCallFunctionalityAvailable.
		sipState = 9;
		if (CallController.getInstance().getUCConfiguration().isPushNotificationEnabled())
		{
			CallController.getInstance().refreshPushToken();
		}

		connectSipThread();
	}

	public void disconnectSingleSip()
	{
		// State 11 makes logout keep the push registration and restore info, and makes
		// onSipDisconnected skip retries and unloading.
		sipState = 11;
		logout();
	}

	public void logoutSip()
	{
		sipState = 7;
		logout();
	}

	private void logout()
	{
		stopReconnectThread();

		// Captured before the thread starts because sipState can change by the time the thread
		// runs.
		final boolean isBeingResumed = (sipState == 11);

		boolean pushEnabled = CallController.getInstance().getUCConfiguration().isPushNotificationEnabled();
		if (pushEnabled)
		{
			if (isBeingResumed)
			{
				CallController.getInstance().refreshPushToken();
			}
			else
			{
				CallController.getInstance().clearRestoreInfo();
				CallController.getInstance().unregisterPushToken();
				pushState = 3;
			}
		}
		else
		{
			try
			{
				// Push is disabled: only the XSI manager is cleared.
				CallController.getInstance().clearXsiManager();
			}
			catch (Exception e)
			{
			}
		}

		new Thread("logoutSIPThread")
		{
			public void run()
			{
				AppLogger.logDebug(logTag, "[reconnectSip] logoutSIP");

				if (CallController.getInstance().getVoipManager().isSipConnected())
				{
					CallController.getInstance().getVoipManager().disconnectSip();
				}
				else
				{
					// Not connected: the disconnect callback is invoked directly, so state 7 or 11
					// is processed as if the stack had reported a disconnect.
					onSipDisconnected();
				}

				if (isBeingResumed && CallController.getInstance().getUCConfiguration().isOneTimeVoipEnabled())
				{
					// After a single disconnect with one-time VoIP enabled, a registration-less
					// connection is restored.
					CallController.getInstance().getVoipManager().connectSipRegless();
				}
			}
		}.start();
	}

	public void onNetworkRefresh()
	{
		synchronized (this)
		{
			// The network check runs only when no retries are running, audio is enabled and SIP is
			// down; the VoIP network state is refreshed in every case.
			if (reconnectThread == null && CallController.getInstance().isAudioEnabled())
			{
				if (!isSipConnected())
				{
					onNetworkStateChange();
				}
			}

			CallController.getInstance().getVoipManager().forceUpdateNetworkState();
		}
	}

	public void onNetworkStateChange()
	{
		AppLogger.logVerbose(logTag, "[reconnectSip] onNetwork State change Receive");
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		boolean isNetworkConnected = networkInfo != null && networkInfo.isConnected();
		String currentNetworkId = currentNetworkId();

		// A change is either a different id (a different type name or extra info) or connectivity
		// flipping, for example going from connected to the empty id when offline.
		boolean networkChanged = !currentNetworkId.equals(previousNetworkId) || isNetworkConnected != previousNetworkConnected;

		AppLogger.logVerbose(logTag, "[reconnectSip] updateNetworkState" + " -> isConnected: " + isNetworkConnected + ", previousNetworkConnectedState: "
				+ previousNetworkConnected + ", networkID: " + currentNetworkId + ", previousNetworkID: " + previousNetworkId);

		if (networkChanged)
		{
			AppLogger.logVerbose(logTag, "[reconnectSip] onNetwork State change Receive: send net " + (isNetworkConnected ? "available" : "unavailable"));

			XsiCallManager xsiCallManager = CallController.getInstance().getXsiCallManager();
			XsiClient xsiClient = CallController.getInstance().getXsiRequestManager();

			// XSI clients are stopped on every change and restarted only when connected, so they
			// rebind to the new network.
			if (xsiCallManager != null)
			{
				xsiCallManager.internetUnavailable();
			}

			if (xsiClient != null)
			{
				xsiClient.stopClient();
			}

			if (isNetworkConnected)
			{
				if (xsiCallManager != null)
				{
					xsiCallManager.internetAvailable();
				}
				if (xsiClient != null)
				{
					xsiClient.startClient();
				}

				// Get network type
				onMobileNetwork = (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
			}

			// Any change outside logout starts retries, which stop themselves once SIP and push
			// are both up.
			if (sipState != 7)
			{
				startReconnectThread();
			}

			previousNetworkId = currentNetworkId;
			previousNetworkConnected = isNetworkConnected;
		}
	}

	private String currentNetworkId()
	{
		// Stays empty while disconnected, which is what gives connectivity loss an id of its own.
		String networkId = "";
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected())
		{
			networkId = networkInfo.getTypeName() + ":" + networkInfo.getExtraInfo();
		}

		return networkId;
	}
}
