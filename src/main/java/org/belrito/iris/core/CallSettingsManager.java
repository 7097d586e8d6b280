/*
 * Keeps a registry of server-side calling features: Anywhere locations, Mobility, remote office,
 * call forwarding, do-not-disturb and call logs. Each feature is loaded in the background through
 * an XsiClient, and the results decide which outgoing call options the user may use. reload()
 * rebuilds the registry, marks support from the session's call settings and starts the auto-load
 * features. Each FeatureLoadTask stores the fetched data, moves the feature's load state and tells
 * registered content observers of the change under an "observer:" URI. Two shared counters track
 * outstanding work: one signals "callsettingsCompleted" when every auto-load request has ended,
 * the other holds updateCallOptions back until the loads of features 208, 207 and 205 are done.
 * The other methods save edited settings only when they differ, toggle do-not-disturb and run the
 * sign-out flow, which offers to switch back on features found off for the device's own number.
 */
package org.belrito.iris.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObservable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.SparseArray;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.AppPreferences;
import com.belrito.android.common.config.ClientSettings;
import com.belrito.android.common.push.CallSettingsFetcher;
import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.AnywhereLocation;
import com.belrito.android.xsilibrary.core.AnywhereSettings;
import com.belrito.android.xsilibrary.core.CallForwardNoAnswer;
import com.belrito.android.xsilibrary.core.CallLogList;
import com.belrito.android.xsilibrary.core.CallSettings2;
import com.belrito.android.xsilibrary.core.MobilityConfig;
import com.belrito.android.xsilibrary.core.MobilityNumber;
import com.belrito.android.xsilibrary.core.ServiceError;
import com.belrito.android.xsilibrary.exception.HttpXsiException;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.ikusicloud.SmartParrot.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.datamodel.Notification2;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.image.AsyncTaskBase;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Single shared instance; observers register through ContentObservable and tell events apart by
 * the URI passed to dispatchChange, such as observer:anywhereupdate or
 * observer:callsettingsCompleted.
 */
public class CallSettingsManager extends ContentObservable {
	private static CallSettingsManager instance;
	/**
	 * Results of the last updateCallOptions run; each is cleared at its start and then masked by
	 * the user's preference toggles.
	 */
	private boolean callbackEnabled;
	private boolean callThroughEnabled;
	private boolean nativeCallingEnabled;
	/**
	 * Number of auto-load (init mode 1) requests not yet finished; raised before a request starts
	 * and lowered when it ends, so reaching zero means the initial load is complete.
	 */
	private AtomicInteger pendingRequestCount = new AtomicInteger();
	/**
	 * In-flight loads of features 208, 207 and 205, the ones updateCallOptions reads; options are
	 * recomputed only once this returns to zero.
	 */
	private AtomicInteger callInfoRequestCount = new AtomicInteger();

	/**
	 * Holds one feature's support flag, last fetched data and load state. The load state is 0 when
	 * idle or after a failure, 1 while a task is loading and 2 once loaded; it moves through
	 * compare-and-set, so two tasks cannot both claim the same feature.
	 */
	public static class FeatureData<T> {
		private int featureId;
		private String featureName;
		private AtomicLong loadState;
		private boolean supported;
		private T data;
		/**
		 * Whether the fetched data points at the stored phone number, as decided by the match
		 * helpers; forced to false for the forwarding and DND features and left unchanged for call
		 * logs.
		 */
		private boolean dataMatched;
		/**
		 * Mode 1 loads automatically from applyCallSettings and counts toward the pending counter;
		 * initFeatures sets 2 for call logs and the four forwarding features, which load only when
		 * requested.
		 */
		private int initMode;
		/** Set once a failed load has been retried, so a lasting error is retried only once. */
		private boolean retried;

		public FeatureData(int id, String fname) {
			loadState = new AtomicLong(0);
			supported = false;
			data = null;
			dataMatched = false;
			featureId = id;
			featureName = fname;
			initMode = 1; // auto load

		}

		public int getFeatureId() {
			return featureId;
		}

		public AtomicLong getLoadState() {
			return loadState;
		}

		public boolean isSupported() {
			return supported;
		}

		public void setSupported(boolean sprtd) {
			supported = sprtd;
		}

		public boolean isAvailable() {
			return supported;
		}

		public T getData() {
			return data;
		}

		public void setData(T doc) {
			data = doc;
		}

		public void setDataMatched(boolean match) {
			dataMatched = match;
		}

		public boolean isLoaded() {
			return loadState.get() == 2;
		}

		/**
		 * Claims an idle feature (0 to 1); false if it is loading or already loaded.
		 */
		public boolean beginLoad() {
			return loadState.compareAndSet(0, 1);
		}

		/**
		 * Claims a loaded feature for a refresh (2 to 1); false if it is idle or already loading.
		 */
		public boolean beginReload() {
			return loadState.compareAndSet(2, 1);
		}

		public int getInitMode() {
			return initMode;
		}

		public void setInitMode(int initMode) {
			this.initMode = initMode;
		}

		/**
		 * Returns the feature to idle and drops its data, so the next requestFeature fetches it
		 * again; the support flag and init mode are kept.
		 */
		public void reset() {
			loadState.set(0);
			dataMatched = false;
			data = null;
		}
	}

	/**
	 * Fetches one feature off the main thread, sharing the outer counters with every other task.
	 * The result is true when no error code was recorded; errorMessage and errorCode carry a
	 * failure to onPostExecute, which updates state and counters on the main thread.
	 */
	class FeatureLoadTask<T> extends AsyncTask<FeatureData<T>, Void, Boolean> {
		public String errorMessage = null;
		public int errorCode = 0;
		FeatureData<T> feature = null;

		@Override
		protected Boolean doInBackground(FeatureData<T>... entries) {
			errorMessage = null;
			errorCode = 0;
			feature = entries[0];
			// Counted before any early exit, because onCancelled and onPostExecute both decrement
			// it and must stay balanced.
			incrementCallInfoRequests(feature);

			// A feature id of 0 skips this gate. Otherwise a feature that is unsupported, or one
			// already being loaded by another task (state 1, so neither transition succeeds),
			// cancels this task, and AsyncTask then calls onCancelled instead of onPostExecute.
			if (feature.getFeatureId() != 0) {
				if (!feature.isSupported() || (!feature.beginLoad() && !feature.beginReload())) {
					cancel(true);
					// Balances the increment made by the caller of requestFeature for auto-load
					// features.
					decrementPendingRequests(feature);
					dismissProgress();
					return false;
				}
			}
			// No credentials for the logged in user
			if (null == XsiSessionManager.getInstance().getLoginCredentials()) {
				// Nothing is fetched here, yet returning true takes the success path, so the
				// feature is marked loaded with whatever data it already held.
				dismissProgress();
				return true;
			}

			// Is this Anywhere feature?
			int id = feature.getFeatureId();
			// Each branch fetches one feature type, stores it cast to T and, where relevant,
			// records whether it matches the stored number. Failures map to codes: the server's
			// own code for request errors, -2 for unauthorized or missing credentials, the HTTP
			// status negated (503 becomes -503), -1 for network problems and -3 for any other
			// XsiException.
			if (id == 207) {
				try {
					XsiClient rm = XsiSessionManager.getInstance().createRequestManager(
							XsiSessionManager.getInstance().getLoginCredentials());
					AnywhereSettings anywhereSettings = rm.getAnywhereData();
					if (anywhereSettings != null) {
						feature.setData((T) anywhereSettings);
						// Servers before version 20 need alert-all on and an active location; from
						// version 20, any location holding the stored number matches.
						boolean isLocationMatched = hasActiveLocationMatch(anywhereSettings, XsiSessionManager
								.getInstance().getStoredPhoneNumber(), !XsiSessionManager.getInstance()
								.isVersion20OrLater());
						feature.setDataMatched(isLocationMatched);
					}
				} catch (XsiRequestException ex) {
					ServiceError e = ex.getXsiError();
					errorMessage = e.getErrorMessage();
					errorCode = e.getErrorCode();
				} catch (UnauthorizedXsiException ex) {
					errorMessage = ex.getMessage();
					errorCode = -2;
				} catch (MissingCredentialsException ex) {
					errorMessage = ex.getMessage();
					errorCode = -2;
				} catch (HttpXsiException ex) {
					errorMessage = ex.getResponseMessage();
					errorCode = -1 * ex.getStatusCode();
				} catch (NetworkProblemException ex) {
					errorMessage = ex.getMessage();
					errorCode = -1;
				} catch (XsiException ex) {
					errorMessage = ex.getMessage();
					errorCode = -3;
				}
			} else if (id == 208) { // Mobility Feature
				try {
					XsiClient rm = XsiSessionManager.getInstance().createRequestManager(
							XsiSessionManager.getInstance().getLoginCredentials());
					// The server version flag selects the request form used for Mobility data.
					MobilityConfig mobilityData = rm.getMobilityData(XsiSessionManager.getInstance()
							.isVersion20OrLater());
					if (mobilityData != null) {
						feature.setData((T) mobilityData);
						feature.setDataMatched(isMobilityMatch(mobilityData, XsiSessionManager.getInstance()
								.getStoredPhoneNumber()));
					}
				} catch (XsiRequestException ex) {
					ServiceError e = ex.getXsiError();
					errorMessage = e.getErrorMessage();
					errorCode = e.getErrorCode();
				} catch (UnauthorizedXsiException ex) {
					errorMessage = ex.getMessage();
					errorCode = -2;
				} catch (MissingCredentialsException ex) {
					errorMessage = ex.getMessage();
					errorCode = -2;
				} catch (HttpXsiException ex) {
					errorMessage = ex.getResponseMessage();
					errorCode = -1 * ex.getStatusCode();
				} catch (NetworkProblemException ex) {
					errorMessage = ex.getMessage();
					errorCode = -1;
				} catch (XsiException ex) {
					errorMessage = ex.getMessage();
					errorCode = -3;
				}

			} else if (id == 205) { // Remote Office
				try {
					XsiClient rm = XsiSessionManager.getInstance().createRequestManager(
							XsiSessionManager.getInstance().getLoginCredentials());
					// Remote office uses the same service-settings call and data type as call
					// forwarding, keyed by its own id.
					CallForwardNoAnswer scFwdSettings = rm.getServiceSettings(id);
					if (scFwdSettings != null) {
						feature.setData((T) scFwdSettings);
						boolean isMatched = isRemoteOfficeMatch(scFwdSettings, XsiSessionManager.getInstance()
								.getStoredPhoneNumber());
						feature.setDataMatched(isMatched);
					}
				} catch (XsiRequestException ex) {
					ServiceError e = ex.getXsiError();
					errorMessage = e.getErrorMessage();
					errorCode = e.getErrorCode();
				} catch (UnauthorizedXsiException ex) {
					errorMessage = ex.getMessage();
					errorCode = -2;
				} catch (MissingCredentialsException ex) {
					errorMessage = ex.getMessage();
					errorCode = -2;
				} catch (HttpXsiException ex) {
					errorMessage = ex.getResponseMessage();
					errorCode = -1 * ex.getStatusCode();
				} catch (NetworkProblemException ex) {
					errorMessage = ex.getMessage();
					errorCode = -1;
				} catch (XsiException ex) {
					errorMessage = ex.getMessage();
					errorCode = -3;
				}
			} else if (id == 217) { // Call Log
				try {
					XsiClient rm = XsiSessionManager.getInstance().createRequestManager(
							XsiSessionManager.getInstance().getLoginCredentials());
					// Call logs carry no match flag; only the list is stored.
					CallLogList callLogList = rm.getCallLogList();
					if (callLogList != null) {
						feature.setData((T) callLogList);
					}

				} catch (XsiRequestException ex) {
					ServiceError e = ex.getXsiError();
					errorMessage = e.getErrorMessage();
					errorCode = e.getErrorCode();
				} catch (UnauthorizedXsiException ex) {
					errorMessage = ex.getMessage();
					errorCode = -2;
				} catch (MissingCredentialsException ex) {
					errorMessage = ex.getMessage();
					errorCode = -2;
				} catch (HttpXsiException ex) {
					errorMessage = ex.getResponseMessage();
					errorCode = -1 * ex.getStatusCode();
				} catch (NetworkProblemException ex) {
					errorMessage = ex.getMessage();
					errorCode = -1;
				} catch (XsiException ex) {
					errorMessage = ex.getMessage();
					errorCode = -3;
				}
			} else if (id == 218) { // Enhanced Call log
				try {
					XsiClient rm = XsiSessionManager.getInstance().createRequestManager(
							XsiSessionManager.getInstance().getLoginCredentials());
					// Enhanced logs come from a separate detailed-log request but are stored in
					// the same CallLogList type.
					CallLogList enhancedCallLogList = rm.getDetailedCallLogs();
					if (enhancedCallLogList != null) {
						feature.setData((T) enhancedCallLogList);
					}
				} catch (XsiRequestException ex) {
					ServiceError e = ex.getXsiError();
					errorMessage = e.getErrorMessage();
					errorCode = e.getErrorCode();
				} catch (UnauthorizedXsiException ex) {
					errorMessage = ex.getMessage();
					errorCode = -2;
				} catch (MissingCredentialsException ex) {
					errorMessage = ex.getMessage();
					errorCode = -2;
				} catch (HttpXsiException ex) {
					errorMessage = ex.getResponseMessage();
					errorCode = -1 * ex.getStatusCode();
				} catch (NetworkProblemException ex) {
					errorMessage = ex.getMessage();
					errorCode = -1;
				} catch (XsiException ex) {
					errorMessage = ex.getMessage();
					errorCode = -3;
				}
			} else if (id == 203 || id == 202 || id == 201 || id == 204) {
				// The four forwarding variants share one request keyed by id; no match against the
				// stored number is tracked for them.
				try {
					XsiClient rm = XsiSessionManager.getInstance().createRequestManager(
							XsiSessionManager.getInstance().getLoginCredentials());
					CallForwardNoAnswer scFwdSettings = rm.getServiceSettings(id);
					if (scFwdSettings != null) {
						feature.setData((T) scFwdSettings);
						feature.setDataMatched(false);
					}
				} catch (XsiRequestException ex) {
					ServiceError e = ex.getXsiError();
					errorMessage = e.getErrorMessage();
					errorCode = e.getErrorCode();
				} catch (UnauthorizedXsiException ex) {
					errorMessage = ex.getMessage();
					errorCode = -2;
				} catch (MissingCredentialsException ex) {
					errorMessage = ex.getMessage();
					errorCode = -2;
				} catch (HttpXsiException ex) {
					errorMessage = ex.getResponseMessage();
					errorCode = -1 * ex.getStatusCode();
				} catch (NetworkProblemException ex) {
					errorMessage = ex.getMessage();
					errorCode = -1;
				} catch (XsiException ex) {
					errorMessage = ex.getMessage();
					errorCode = -3;
				}
			} else if (id == 200) {
				// Do-not-disturb is fetched the same way; its active flag is broadcast once the
				// load succeeds.
				try {
					XsiClient rm = XsiSessionManager.getInstance().createRequestManager(
							XsiSessionManager.getInstance().getLoginCredentials());
					CallForwardNoAnswer scFwdSettings = rm.getServiceSettings(id);
					if (scFwdSettings != null) {
						feature.setData((T) scFwdSettings);
						feature.setDataMatched(false);
					}
				} catch (XsiRequestException ex) {
					ServiceError e = ex.getXsiError();
					errorMessage = e.getErrorMessage();
					errorCode = e.getErrorCode();
				} catch (UnauthorizedXsiException ex) {
					errorMessage = ex.getMessage();
					errorCode = -2;
				} catch (MissingCredentialsException ex) {
					errorMessage = ex.getMessage();
					errorCode = -2;
				} catch (HttpXsiException ex) {
					errorMessage = ex.getResponseMessage();
					errorCode = -1 * ex.getStatusCode();
				} catch (NetworkProblemException ex) {
					errorMessage = ex.getMessage();
					errorCode = -1;
				} catch (XsiException ex) {
					errorMessage = ex.getMessage();
					errorCode = -3;
				}
			}
			// Success means no branch recorded an error; an id outside the handled set also
			// succeeds without fetching anything.
			boolean result = (errorCode == 0);
			return result;
		}

		/**
		 * Runs instead of onPostExecute after cancel(true); the pending counter was already
		 * lowered in doInBackground, so only the call-info counter is balanced here.
		 */
		@Override
		protected void onCancelled() {
			decrementCallInfoRequests(feature);
			refreshCallInfo();
			super.onCancelled();
		}

		/**
		 * Recomputes call options after feature 208, 207 or 205 ends without new data, once no
		 * other such load remains. This happens only when readVoipModeActive(false) is false while
		 * isVoipModeActive() is true.
		 */
		private void refreshCallInfo() {
			if (!AppPreferences.readVoipModeActive(false) && AppPreferences.isVoipModeActive() && feature != null) {
				int id = feature.getFeatureId();
				if (((id == 208) || (id == 207) || (id == 205)) && callInfoRequestCount.get() == 0) {
					updateCallOptions();
				}
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {

			if (result.booleanValue() == false) {
				decrementCallInfoRequests(feature);
				refreshCallInfo();
				// Back to idle so a later request can retry; reset also drops stale data when an
				// error code was set.
				feature.getLoadState().set(0);
				if (errorCode != 0) {
					feature.reset();
				}
				// Errors on the enhanced call log raise no user notification, and none is raised
				// while the network is reported unavailable.
				boolean isNotEnhancedCallLog = (feature.getFeatureId() != 218);
				if (NetworkStatus.getInstance().isAvailable(IrisUtils.getContext()) && isNotEnhancedCallLog) {
					Notification2 notification = new Notification2(errorCode, errorMessage,
							System.currentTimeMillis());
					SystemNotificationManager.getInstance().raise(notification);
				}

				if (errorCode == -2) {
				}
				
				// For example, a 404 stored as -404 qualifies, while -1, -2 and -3 do not. Only
				// Mobility is retried, once, and the retry is counted like the first request.
				if(errorCode < -300) { // HTTP status codes are stored negated
					if(feature.getFeatureId() == 208 && !feature.retried){
						feature.retried = true;
						incrementPendingRequests(feature);
						requestFeature(feature);
					}
				}

				// Both run on every failure path, so any progress UI is cleared and the pending
				// counter can still reach zero; decrementing after a retry's increment keeps the
				// counter above zero until the retry ends.
				dismissProgress();
				decrementPendingRequests(feature);
			} else {
				// Success handling runs on the main thread one second later. The call-info counter
				// is only lowered then, so updateCallOptions also waits for the delay.
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

					@Override
					public void run() {
						decrementCallInfoRequests(feature);
						// Marked loaded before observers are notified, so listeners that check
						// isLoaded see the new state.
						feature.getLoadState().set(2);
						int id = feature.getFeatureId();
						if ((id == 208) || (id == 207) || (id == 205)) {
							if (id == 208) {
								MobilityConfig mobilityData = (MobilityConfig) feature.getData();
								if (mobilityData != null) {
									// Loaded Mobility and Anywhere data is handed to CallSettings
									// for the rest of the app; Anywhere data is passed on even
									// when null.
									CallSettings.getInstance().setMobilityData(mobilityData);
								}
							} else if (id == 207) {
								AnywhereSettings anywhereData = (AnywhereSettings) feature.getData();
								CallSettings.getInstance().setAnywhereData(anywhereData);
							}

							// Options are recomputed only after the last of the concurrent
							// call-info loads finishes, so Mobility, Anywhere and remote office
							// data are evaluated together.
							if (callInfoRequestCount.get() == 0) {
								updateCallOptions();
							}
							Uri uri = Uri.parse("observer:anywhereupdate");
							dispatchChange(false, uri);
						} else if (id == 217 || id == 218) { // Call Log and Enhanced Call log
							Uri uri = Uri.parse("observer:calllogs_update");
							dispatchChange(false, uri);
						} else if (id == 203 || id == 202 || id == 201 || id == 204) {
							Uri uri = Uri.parse("observer:callfwd_update");
							dispatchChange(false, uri);
						} else if (id == 200) {
							CallForwardNoAnswer data = (CallForwardNoAnswer) feature.getData();
							if (data != null) {
								// DND is reported through a local broadcast whose action comes
								// from a string resource, with the active flag as
								// donotdisturb_value.
								Intent intent = new Intent();
								intent.setAction(IrisUtils.getContext().getString(R.string.call_fwd_donotdisturb));
								intent.putExtra("donotdisturb_value", data.isActive());
								LocalBroadcastManager.getInstance(IrisUtils.getContext()).sendBroadcast(intent);
							}
						}
						// Done last, so callsettingsCompleted fires only after this feature's
						// observers have been notified.
						decrementPendingRequests(feature);

					}
				}, 1000);
			}
		}

		/**
		 * Lets observers close any progress indicator tied to a load.
		 */
		private void dismissProgress() {
			Uri uri = Uri.parse("observer:dismissprogress");
			dispatchChange(false, uri);
		}
	}

	/**
	 * Feature registry keyed by feature id; filled by initFeatures and cleared on reload.
	 */
	private SparseArray<FeatureData<?>> features;
	/**
	 * Reused while alive; a new thread is made only when none exists or the last one has
	 * terminated.
	 */
	private VoipDefaultThread voipThread;

	private CallSettingsManager() {
		features = new SparseArray<FeatureData<?>>();
	}

	/**
	 * Created lazily on the first call and kept from then on.
	 */
	public static CallSettingsManager getInstance() {
		if (instance == null) {
			instance = new CallSettingsManager();
		}
		return instance;
	}

	/**
	 * Drops all feature state and rebuilds it, so data and load states from an earlier session are
	 * discarded before loads start again.
	 */
	public void reload() {
		if (features != null) {
			features.clear();
		}
		initFeatures();
		applyCallSettings();
	}

	private void applyCallSettings() {
		// Without session call settings, no feature is marked supported and no load starts.
		CallSettings2 callSettings = XsiSessionManager.getInstance().getCallSettingsData();
		if (callSettings != null) {
			for (int i = 0; i < features.size(); i++) {
				int id = features.keyAt(i);
				FeatureData<?> fsData = features.get(id);

				boolean supported = callSettings.isFeatureSupported(id);
				fsData.setSupported(supported);

				// Call logs need both server support and the app's call-history switches.
				if(id == 217 && fsData.isSupported()) {
					fsData.setSupported(IrisUtils.isBasicCallHistoryEnabled());
				}
				if(id == 218 && fsData.isSupported()) {
					fsData.setSupported(IrisUtils.isEnhancedCallHistoryEnabled());
				}
				
				// Raised before the request, so the decrement made when it ends always finds the
				// count already counting it. With three auto-load features the completed notice
				// fires when the third one ends. Unsupported features are requested too; their
				// task cancels itself and still decrements.
				if (fsData.getInitMode() == 1) {
					incrementPendingRequests(fsData);
					requestFeature(fsData);
				}
			}
		}
	}

	/**
	 * Recomputes call-log support after the app's history switches change, without starting any
	 * load.
	 */
	public void updateCallLogFeatures() {
		CallSettings2 callSettings = XsiSessionManager.getInstance().getCallSettingsData();
		if(callSettings != null) {
			FeatureData<?> callLogFsData = features.get(217);
			if(callLogFsData != null) {
				callLogFsData.setSupported(IrisUtils.isBasicCallHistoryEnabled() && callSettings.isFeatureSupported(217));
			}
			FeatureData<?> enchancedCallLogFsData = features.get(218);
			if(enchancedCallLogFsData != null) {
				enchancedCallLogFsData.setSupported(IrisUtils.isEnhancedCallHistoryEnabled() && callSettings.isFeatureSupported(218));
			}
		}
	}
	
	/**
	 * Anywhere (207), Mobility (208) and DND (200) keep the default auto-load mode. Call logs and
	 * the forwarding features are set to 2 and load only on request.
	 */
	private void initFeatures() {
		FeatureData<CallLogList> callLogs = new FeatureData<CallLogList>(217, "Basic Call Logs");
		callLogs.setInitMode(2);

		features.put(217, callLogs);
		FeatureData<CallLogList> eCallLogs = new FeatureData<CallLogList>(218, "Enhanced Call Logs");
		eCallLogs.setInitMode(2);

		features.put(218, eCallLogs);

		FeatureData<AnywhereSettings> anywhere = new FeatureData<AnywhereSettings>(207, "BroadWorks Anywhere");
		features.put(207, anywhere);
		FeatureData<MobilityConfig> mobility = new FeatureData<MobilityConfig>(208, "BroadWorks Mobility");
		features.put(208, mobility);
		FeatureData<CallForwardNoAnswer> callFwdAlways = new FeatureData<CallForwardNoAnswer>(201,
				"Call forward always");
		callFwdAlways.setInitMode(2);
		features.put(201, callFwdAlways);
		FeatureData<CallForwardNoAnswer> callFwdBusy = new FeatureData<CallForwardNoAnswer>(203, "Call forward busy");
		callFwdBusy.setInitMode(2);
		features.put(203, callFwdBusy);
		FeatureData<CallForwardNoAnswer> callFwdNoAnswer = new FeatureData<CallForwardNoAnswer>(202,
				"Call forward no answer");
		callFwdNoAnswer.setInitMode(2);
		features.put(202, callFwdNoAnswer);
		FeatureData<CallForwardNoAnswer> callFwdNotReachable = new FeatureData<CallForwardNoAnswer>(204,
				"Call forward when unreachable");
		callFwdNotReachable.setInitMode(2);
		features.put(204, callFwdNotReachable);
		FeatureData<CallForwardNoAnswer> dnd = new FeatureData<CallForwardNoAnswer>(200, "Do not disturb");
		features.put(200, dnd);
	}

	public FeatureData<?> getFeature(int id) {
		return (features != null ? features.get(id) : null);
	}

	/**
	 * Picks the task's type parameter from the id; every branch runs the same FeatureLoadTask, and
	 * an id outside the listed ones starts no task. execute() queues on AsyncTask's default serial
	 * executor, so loads run one after another.
	 */
	public void startFeatureLoad(FeatureData<?> cells) {
		if (cells != null) {
			FeatureData<?> fd = cells;
			if (fd.getFeatureId() == 207) {
				FeatureLoadTask<AnywhereSettings> task = new FeatureLoadTask<AnywhereSettings>();
				FeatureData<AnywhereSettings> featData = (FeatureData<AnywhereSettings>) fd;
				task.execute(featData);
			} else if (fd.getFeatureId() == 208) { // Mobility Feature
				FeatureLoadTask<MobilityConfig> task = new FeatureLoadTask<MobilityConfig>();
				FeatureData<MobilityConfig> featData = (FeatureData<MobilityConfig>) fd;
				task.execute(featData);
			} else if (fd.getFeatureId() == 205) { // Remote Office
				FeatureLoadTask<CallForwardNoAnswer> task = new FeatureLoadTask<CallForwardNoAnswer>();
				FeatureData<CallForwardNoAnswer> featData = (FeatureData<CallForwardNoAnswer>) fd;
				task.execute(featData);
			} else if (fd.getFeatureId() == 217 || fd.getFeatureId() == 218) { // Call Log
				FeatureLoadTask<CallLogList> task = new FeatureLoadTask<CallLogList>();
				FeatureData<CallLogList> featData = (FeatureData<CallLogList>) fd;
				task.execute(featData);
			} else if (fd.getFeatureId() == 201 || fd.getFeatureId() == 203 || fd.getFeatureId() == 202
					|| fd.getFeatureId() == 204) {
				FeatureLoadTask<CallForwardNoAnswer> task = new FeatureLoadTask<CallForwardNoAnswer>();
				FeatureData<CallForwardNoAnswer> featData = (FeatureData<CallForwardNoAnswer>) fd;
				task.execute(featData);
			} else if (fd.getFeatureId() == 200) {
				FeatureLoadTask<CallForwardNoAnswer> task = new FeatureLoadTask<CallForwardNoAnswer>();
				FeatureData<CallForwardNoAnswer> featData = (FeatureData<CallForwardNoAnswer>) fd;
				task.execute(featData);
			}
		}
	}

	/**
	 * Already loaded features are not fetched again; the decrement balances the caller's increment
	 * so the completed notice can still fire.
	 */
	public void requestFeature(FeatureData<?> cells) {
		FeatureData<?> fd = cells;
		if (fd != null) {
			if (!fd.isLoaded()) {
				startFeatureLoad(fd);
			} else {
				decrementPendingRequests(fd);
			}
		}
	}

	/**
	 * True only when Mobility is on, rings 'Both' or 'Mobile' in any case, and the number is
	 * non-empty and equal to the mobile number by PhoneNumberUtils.compare, which compares phone
	 * numbers rather than exact strings. Active, 'mobile' and a matching number give true; 'Fixed'
	 * gives false.
	 */
	public static boolean isMobilityMatch(MobilityConfig mobile, String phoneNumber) {
		return mobile.isActive()
				&& (mobile.getPhonesToRing().equalsIgnoreCase("Both") || mobile.getPhonesToRing().equalsIgnoreCase("Mobile"))
				&& (phoneNumber != null && phoneNumber.length() > 0) && PhoneNumberUtils.compare(phoneNumber, mobile.getMobilePhoneNumber());
	}

	/**
	 * Matches when remote office is active and forwards to the stored number; a null or empty
	 * number gives false.
	 */
	public static boolean isRemoteOfficeMatch(CallForwardNoAnswer scFwd, String phoneNumber) {
		return scFwd.isActive() && (phoneNumber != null && phoneNumber.length() > 0)
				&& PhoneNumberUtils.compare(phoneNumber, scFwd.getForwardNumber());
	}

	/**
	 * Copies the six location fields; a null source leaves the target unchanged.
	 */
	public void copyLocation(AnywhereLocation copyTo, AnywhereLocation copyFrom) {
		if (copyFrom != null) {
			copyTo.setActive(copyFrom.isActive());
			copyTo.setHasAnswerConfirmation(copyFrom.hasAnswerConfirmation());
			copyTo.setHasCallControl(copyFrom.hasCallControl());
			copyTo.setUsingDiversionInhibitor(copyFrom.isUsingDiversionInhibitor());
			copyTo.setDescription(copyFrom.getDescription());
			copyTo.setPhoneNumber(copyFrom.getPhoneNumber());
		}
	}

	/**
	 * Requires alert-all on and at least one active location whose number matches; a null or empty
	 * number gives false.
	 */
	public static boolean hasEnabledLocation(AnywhereSettings mLocationData, String phoneNumber) {
		if (mLocationData.isAlertAllLocations() && (mLocationData.getAnywhereLocations() != null) && (phoneNumber != null) && (phoneNumber.length() != 0)) {
			boolean matchFound = false;
			for (int i = 0; i < mLocationData.getAnywhereLocations().size(); i++) {
				if (mLocationData.isAlertAllLocations() && ((AnywhereLocation) mLocationData.getAnywhereLocations().get(i)).isActive()
						&& PhoneNumberUtils.compare(((AnywhereLocation) mLocationData.getAnywhereLocations().get(i)).getPhoneNumber(), phoneNumber)) {
					matchFound = true;
					break;
				}
			}
			return matchFound;
		}
		return false;
	}

	/**
	 * With checkAlertAllEnabled false, alert-all and the active flag are ignored and any location
	 * holding the number matches. With true, alert-all must be on and the matching location
	 * active. An inactive location holding the number therefore matches only in the first case.
	 */
	public static boolean hasActiveLocationMatch(AnywhereSettings mLocationData, String phoneNumber,
			boolean checkAlertAllEnabled) {
		if (mLocationData != null && (!checkAlertAllEnabled || mLocationData.isAlertAllLocations()) && (mLocationData.getAnywhereLocations() != null)
				&& (phoneNumber != null) && (phoneNumber.length() != 0)) {
			boolean matchFound = false;
			for (int i = 0; i < mLocationData.getAnywhereLocations().size(); i++) {
				if (((checkAlertAllEnabled && ((AnywhereLocation) mLocationData.getAnywhereLocations().get(i)).isActive()) || !checkAlertAllEnabled)
						&& PhoneNumberUtils.compare(((AnywhereLocation) mLocationData.getAnywhereLocations().get(i)).getPhoneNumber(), phoneNumber)) {
					matchFound = true;
					break;
				}
			}
			return matchFound;
		}
		return false;
	}

	public boolean isCallThroughOptionEnabled() {
		return PreferenceUtil.getUserBoolean("callthrough_options", false);
	}

	public boolean isRemoteOfficeAvailable() {
		return true;
	}

	public boolean isCallbackEnabled() {
		return callbackEnabled;
	}

	public boolean isCallThroughEnabled() {
		return callThroughEnabled;
	}

	/**
	 * Recomputes callbackEnabled, callThroughEnabled and nativeCallingEnabled from the loaded
	 * Mobility, remote office and Anywhere data, then stores an outgoing call option. Returns true
	 * only when an option was stored, which needs Anywhere loaded or unsupported.
	 */
	public boolean updateCallOptions() {
		AppLogger.logDebug("CallSettingsManager", "Updating the Call Options");
		boolean rv = false;

		callbackEnabled = false;
		callThroughEnabled = false;
		nativeCallingEnabled = false;
		// Casts from the registry; an id with no entry gives null.
		FeatureData<MobilityConfig> mobility = (FeatureData<MobilityConfig>) features.get(208);
		FeatureData<CallForwardNoAnswer> remoteOfficeFeature = (FeatureData<CallForwardNoAnswer>) features.get(205);
		FeatureData<AnywhereSettings> anywhere = (FeatureData<AnywhereSettings>) features.get(207);
		String stored = XsiSessionManager.getInstance().getStoredPhoneNumber();
		ClientSettings clientSettings = CallController.getInstance().getUCConfiguration();
		// Client configuration that hides the default call type turns both network options off.
		if (clientSettings != null && !clientSettings.isDefaultCallTypeShown()) {
			callbackEnabled = false;
			callThroughEnabled = false;
		} else {
			if (isCallThroughOptionEnabled()) {
				if (mobility != null) {
					// Mobility drives the options only once it is loaded; if it is supported and
					// loaded but has no data, the method returns false with all flags still off.
					if (mobility.isSupported() && mobility.isLoaded()) {
						MobilityConfig data = mobility.getData();
						if (data != null) {
							// With Mobility on, call-through needs the stored number to be the
							// mobility number; callback also needs click-to-dial alerting with
							// 'Both' or 'Mobile' ringing.
							if (data.isActive()) { // Global On
								if (data.isAlertClickToDialCalls()
										&& (data.getPhonesToRing().equalsIgnoreCase("Both") || data.getPhonesToRing().equalsIgnoreCase("Mobile"))
										&& (stored != null && stored.length() > 0)
										&& PhoneNumberUtils.compare(stored, data.getMobilePhoneNumber())) {
									callbackEnabled = true;
								}
								callThroughEnabled = true;
								if (!PhoneNumberUtils.compare(stored, data.getMobilePhoneNumber())) {
									// No call-through when the stored number is not the mobility number
									callThroughEnabled = false;
								}

							} else { // Global Off
								// With Mobility off, each check needs the stored number to be the
								// mobility number. Alerting with 'Both' or 'Mobile' grants both
								// options; no alerting, or alerting with 'Fixed', grants
								// call-through only. Otherwise Anywhere locations are consulted.
								if (data.isAlertClickToDialCalls()
										&& (data.getPhonesToRing().equalsIgnoreCase("Both") || data.getPhonesToRing().equalsIgnoreCase("Mobile"))
										&& (stored != null && stored.length() > 0)
										&& (PhoneNumberUtils.compare(stored, data.getMobilePhoneNumber()))) {
									callThroughEnabled = true;
									callbackEnabled = true;
								} else if ((!data.isAlertClickToDialCalls())
										&& (stored != null && stored.length() > 0)
										&& (PhoneNumberUtils.compare(stored, data.getMobilePhoneNumber()))) {
									callThroughEnabled = true;
								} else if (data.isAlertClickToDialCalls()
										&& (data.getPhonesToRing().equalsIgnoreCase("Fixed"))
										&& (stored != null && stored.length() > 0)
										&& (PhoneNumberUtils.compare(stored, data.getMobilePhoneNumber()))) {
									callThroughEnabled = true;
								} else {
									// Fall back to the BroadWorks Anywhere locations
									if (XsiSessionManager.getInstance().isVersion20OrLater() && anywhere.isSupported()
											&& anywhere.isLoaded()) {
										AnywhereSettings locationData = anywhere.getData();

										if (hasActiveLocationMatch(locationData, stored, false)) {
											callThroughEnabled = true;
										} else {
											callThroughEnabled = callThroughEnabled ? callThroughEnabled : false;
										}
									} else {
										callThroughEnabled = callThroughEnabled ? callThroughEnabled : false;
									}
								}
							}
						} else {
							return false;
						}
					}
				}
			}
			// Check if the HomeNumber is Remote Office number
			if (isRemoteOfficeAvailable() && (remoteOfficeFeature != null) && remoteOfficeFeature.isSupported()
					&& remoteOfficeFeature.isLoaded()) {
				CallForwardNoAnswer data = remoteOfficeFeature.getData();
				// A remote office that forwards to the stored number grants callback only.
				if (isRemoteOfficeMatch(data, stored)) {
					callbackEnabled = true;
				}
			}
			// While call-through is still off, version 20+ servers with the call-through toggle on
			// can grant it from any Anywhere location holding the number, and callback from an
			// active one under alert-all.
			if (!callThroughEnabled) {
				if (isCallThroughOptionEnabled() && XsiSessionManager.getInstance().isVersion20OrLater()) {
					if (anywhere.isSupported() && anywhere.isLoaded()) {
						AnywhereSettings data = anywhere.getData();
						if (hasActiveLocationMatch(data, stored, false)) {
							callThroughEnabled = true;
							if (hasEnabledLocation(data, stored)) {
								callbackEnabled = true;
							}
						} else {
							callThroughEnabled = callThroughEnabled ? callThroughEnabled : false;
						}
					} else {
						callThroughEnabled = callThroughEnabled ? callThroughEnabled : false;
						if (!callThroughEnabled) {
							// Check if there is any match in the list of
							// mobiles ignoring the state of the mobility
							// active
							// feature
							if (XsiSessionManager.getInstance().isVersion20OrLater() && anywhere.isSupported()
									&& anywhere.isLoaded()) {
								AnywhereSettings data = anywhere.getData();
								if (hasActiveLocationMatch(data, stored, false)) {
									// Check if the enabled number exists
									if (hasEnabledLocation(data, stored)) {
										callbackEnabled = true;
									}
								}
							}
						}
					}
				} else {
					callThroughEnabled = callThroughEnabled ? callThroughEnabled : false;
					if (!callThroughEnabled) {
						// Check if there is any match in the list of mobiles
						// ignoring the state of the mobility active feature
						if (XsiSessionManager.getInstance().isVersion20OrLater() && anywhere.isSupported()
								&& anywhere.isLoaded()) {
							AnywhereSettings data = anywhere.getData();
							if (hasActiveLocationMatch(data, stored, false)) {
								// Check if the enabled number exists
								if (hasEnabledLocation(data, stored)) {
									callbackEnabled = true;
								}
							}
						}
					}
				}
			} else {
				// With call-through already granted, an active Anywhere location for the number
				// under alert-all adds callback.
				if (isCallThroughOptionEnabled()) {
					if (XsiSessionManager.getInstance().isVersion20OrLater()) {
						if (anywhere.isSupported() && anywhere.isLoaded()) {
							AnywhereSettings data = anywhere.getData();
							// Check if the enabled number exists
							if (hasEnabledLocation(data, stored)) {
								callbackEnabled = true;
							} else {
								callThroughEnabled = callThroughEnabled ? callThroughEnabled : false;
							}
						}
					}
				}
			}

			// On a tablet without phone capability, call-through is switched off.
			if (callThroughEnabled
					&& IrisUtils.getContext().getResources().getBoolean(R.bool.isTablet)
					&& IrisUtils.isTabletWithoutPhone()) {
				callThroughEnabled = false;
			}

			// Such a tablet can still get callback from any active Anywhere location under
			// alert-all; see isCallbackAvailableOnTablet.
			if (!callbackEnabled) {
				if (XsiSessionManager.getInstance().isVersion20OrLater() && anywhere.isSupported()
						&& anywhere.isLoaded()) {
					AnywhereSettings data = anywhere.getData();
					callbackEnabled = isCallbackAvailableOnTablet(data);
				}
			}
		}

		// User toggles come last: a server-granted option stays on only if its preference is set,
		// and native calling depends on its preference alone.
		if (callbackEnabled) {
			callbackEnabled = PreferenceUtil.getUserBoolean("callback_options", false);
		}

		if (callThroughEnabled) {
			callThroughEnabled = PreferenceUtil.getUserBoolean("callthrough_options", false);
		}

		nativeCallingEnabled = PreferenceUtil.getUserBoolean("native_calling_options", false);

		// An option is chosen only when Anywhere is loaded or unsupported, so a pending Anywhere
		// load leaves the stored option unchanged.
		if (((anywhere != null) && anywhere.isSupported() && anywhere.isLoaded())
				|| ((anywhere != null) && !anywhere.isSupported())) {
			ConfigDetailsBean details = HttpManager.getInstance().getConfigDetails();
			// Codes: 0 call-through, 1 callback, 2 native, 3 VoIP, and -1 when none is available.
			// The preferred option is kept when available, otherwise another is taken; pref 0 with
			// call-through off and callback on gives 1.
			int pref = CallSettings.getInstance().getOutgoingCallOption();
			int resultVal = -1;
			if (pref == 0) {
				if (!callThroughEnabled) {
					if (callbackEnabled) {
						resultVal = 1;
					} else if (nativeCallingEnabled) {
						resultVal = 2;
					}
				} else {
					resultVal = 0;
				}
			} else if (pref == 2) {
				if (!nativeCallingEnabled) {
					if (callThroughEnabled) {
						resultVal = 0;
					} else if (callbackEnabled) {
						resultVal = 1;
					}
				} else {
					resultVal = 2;
				}
			} else if (pref == 1) {
				if (!callbackEnabled) {
					if (callThroughEnabled) {
						resultVal = 0;
					} else if (nativeCallingEnabled) {
						resultVal = 2;
					}
				} else {
					resultVal = 1;
				}
			} else if (pref == 3) {
				// VoIP stays selected only in VoIP mode with VoIP options on; otherwise the
				// configured default calling service decides.
				if (CallingModuleManager.getInstance().isVoipMode() && IrisUtils.isVoipOptionsEnabled()) {
					resultVal = 3;
				} else {
					resultVal = resolveDefaultOption(details.getDefaultCallingService());
				}
			} else if (pref == -1 || pref == 4) {
				// No preference (-1) or 4 takes the first available of call-through, callback and
				// native; 4 becomes VoIP while VoIP mode is on.
				if (callThroughEnabled) {
					resultVal = 0;
				} else if (callbackEnabled) {
					resultVal = 1;
				} else if (nativeCallingEnabled) {
					resultVal = 2;
				}
				if (pref == 4 && CallingModuleManager.getInstance().isVoipMode()) {
					resultVal = 3;
				}
			}

			// If VoIP was preferred but not kept, reconnectSip is called; otherwise, under the two
			// VoIP preference conditions, the background thread applies the configured default.
			if (CallingModuleManager.getInstance().isVoipMode() && pref == 3 && resultVal != 3) {
				CallingModuleManager.getInstance().reconnectSip();
			} else if (!AppPreferences.readVoipModeActive(false) && AppPreferences.isVoipModeActive()) {
				if (voipThread == null || voipThread.getState() == Thread.State.TERMINATED) {
					voipThread = new VoipDefaultThread();
				}
				if (voipThread.getState() == Thread.State.NEW) {
					voipThread.start();
				}
			}
			IrisUtils.setOutgoingCallOption(resultVal);
			rv = true;
		}
		return rv;
	}

	/**
	 * Applies the configured VoIP and calling defaults off the main thread, then asks the home
	 * screen to refresh its outgoing option on the main thread.
	 */
	private class VoipDefaultThread extends Thread {
		@Override
		public void run() {
			AppLogger.logDebug("CallSettingsManager", "Voip value not set in preference");

			ConfigDetailsBean details = HttpManager.getInstance().getConfigDetails();
			boolean defaultOutgoing = false;
			if (details != null) {
				defaultOutgoing = details.isDefaultUseVoipEnabled();
			}

			// When VoIP is on but the configuration does not default to it, reconnectSip is
			// called. If VoIP is then off, the outgoing option comes from the configured default
			// service.
			if (CallingModuleManager.getInstance().isVoipMode() && !defaultOutgoing) { // VoIP is on, turn it off
				AppLogger.logDebug("CallSettingsManager", "by default voip is on, turn off the voip");
				CallingModuleManager.getInstance().reconnectSip();
			}

			if (!CallingModuleManager.getInstance().isVoipMode()) {
				String defaultDialing = null;
				if (details != null) {
					defaultDialing = details.getDefaultCallingService();
				}
				int defaultVal = resolveDefaultOption(defaultDialing);
				IrisUtils.setOutgoingCallOption(defaultVal);
			}

			// update UI with the default VoIP option
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (!CallingModuleManager.getInstance().isActivityGone()) {
						Activity activity = CallingModuleManager.getInstance().getActivity();
						if (activity instanceof HomeScreenActivity) {
							AppLogger.logDebug("CallSettingsManager","update ui viop option");
							((HomeScreenActivity) activity).updateOutgoingCallOption();
						}
					}
				}
			});
		}
	}

	/**
	 * Uses the configured default when that option is enabled, else the first enabled of
	 * call-through, callback and native, else -1. 'callback' with callback off and call-through on
	 * returns 0. Reads the flags left by the last updateCallOptions run.
	 */
	private int resolveDefaultOption(String defaultDialing) {
		int defaultVal = -1;
		if (!TextUtils.isEmpty(defaultDialing)) {
			if (defaultDialing.equalsIgnoreCase("callthrough") && callThroughEnabled) {
				defaultVal = 0;
			} else if (defaultDialing.equalsIgnoreCase("callback") && callbackEnabled) {
				defaultVal = 1;
			} else if (defaultDialing.equalsIgnoreCase("native") && nativeCallingEnabled) {
				defaultVal = 2;
			}
		}
		if (defaultVal == -1) {
			if (callThroughEnabled) {
				defaultVal = 0;
			} else if (callbackEnabled) {
				defaultVal = 1;
			} else if (nativeCallingEnabled) {
				defaultVal = 2;
			}
		}
		return defaultVal;
	}

	/**
	 * Deep-copies into copyTo: each location becomes a new AnywhereLocation, so edits to the copy
	 * leave the source locations untouched. A null source turns the target off with no locations.
	 */
	public void copyAnywhereData(AnywhereSettings copyTo, AnywhereSettings copyFrom) {
		if (copyFrom == null) {
			copyTo.setEnabled(false);
			copyTo.setAlertAllLocations(false);
			copyTo.setAnywhereLocations(null);
		} else {
			copyTo.setEnabled(copyFrom.isEnabled());
			copyTo.setAlertAllLocations(copyFrom.isAlertAllLocations());
			if (copyTo.getAnywhereLocations() == null) {
				copyTo.setAnywhereLocations(new ArrayList<AnywhereLocation>());
			}
			// Cleared first so the copy replaces the target's list rather than adding to it.
			if (!copyTo.getAnywhereLocations().isEmpty()) {
				copyTo.getAnywhereLocations().clear();
			}
			if (copyFrom.getAnywhereLocations() != null) {
				for (int i = 0; i < copyFrom.getAnywhereLocations().size(); i++) {
					AnywhereLocation bwAnywhereloc = new AnywhereLocation();
					copyLocation(bwAnywhereloc, (AnywhereLocation) copyFrom.getAnywhereLocations().get(i));
					copyTo.getAnywhereLocations().add(bwAnywhereloc);
				}
			}
		}
	}

	/**
	 * Sends only when the edit differs from the old settings; a failure reaches the caller as
	 * XsiException.
	 */
	public void saveAnywhereData(AnywhereSettings mNewData, AnywhereSettings oldData) throws XsiException {
		if (!isSameAnywhereData(oldData, mNewData)) {
			XsiClient rManager = XsiSessionManager.getInstance().createRequestManager(
					XsiSessionManager.getInstance().getLoginCredentials());
			rManager.setAnywhereData(mNewData);
		}
	}

	/**
	 * Shared by remote office (205) and DND (200); nothing is sent when the two settings compare
	 * equal.
	 */
	public void saveRemoteOffice(int id, CallForwardNoAnswer mRemoteOfficeData, CallForwardNoAnswer oldData)
			throws XsiException {
		if (!isSameCallForward(oldData, mRemoteOfficeData)) {
			XsiClient rManager = XsiSessionManager.getInstance().createRequestManager(
					XsiSessionManager.getInstance().getLoginCredentials());
			rManager.setServiceSettings(id, mRemoteOfficeData);
		}
	}

	public void addLocation(AnywhereLocation mLocData) throws XsiException {
		XsiClient rManager = XsiSessionManager.getInstance().createRequestManager(
				XsiSessionManager.getInstance().getLoginCredentials());
		rManager.setLocation(mLocData);
	}

	public boolean deleteLocation(AnywhereLocation mLocData) throws HttpXsiException, XsiRequestException,
			MissingCredentialsException {
		XsiClient rManager = XsiSessionManager.getInstance().createRequestManager(
				XsiSessionManager.getInstance().getLoginCredentials());
		// Locations are deleted by their phone number.
		return rManager.deleteLocationByTerminal(mLocData.getPhoneNumber());
	}

	/**
	 * True when any location is active; null data or a null list gives false.
	 */
	public boolean hasAnyActiveLocation(AnywhereSettings mLocData) {
		if (mLocData != null) {
			ArrayList<AnywhereLocation> locs = mLocData.getAnywhereLocations();
			if (locs != null) {
				for (AnywhereLocation data : locs) {
					if (data.isActive()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Compares alert-all and then the locations pair by pair in list order, so the same locations
	 * in another order count as different; the enabled flag is not compared.
	 */
	public boolean isSameAnywhereData(AnywhereSettings mLocData, AnywhereSettings mNewLocData) {
		boolean returnVal = false;
		if (mLocData.isAlertAllLocations() == mNewLocData.isAlertAllLocations()) {
			if (((mLocData.getAnywhereLocations() != null) || (mNewLocData == null)) && ((mLocData.getAnywhereLocations() == null) || (mNewLocData != null))
					&& (mLocData.getAnywhereLocations().size() == mNewLocData.getAnywhereLocations().size())) {
				if (mLocData.getAnywhereLocations() != null) {
					for (int i = 0; i < mLocData.getAnywhereLocations().size(); i++) {
						if (!isSameLocation((AnywhereLocation) mLocData.getAnywhereLocations().get(i),
								(AnywhereLocation) mNewLocData.getAnywhereLocations().get(i))) {
							return false;
						}
					}
				}
				returnVal = true;
			}
		}
		return returnVal;
	}

	/**
	 * Equal when both are null, or when active, ring count, ring-splash and forward number
	 * (case-insensitive, null equal only to null) all agree.
	 */
	public boolean isSameCallForward(CallForwardNoAnswer mCallForwardData, CallForwardNoAnswer mNewCallForwardData) {
		boolean returnVal = false;
		if ((mCallForwardData == null) && (mNewCallForwardData == null)) {
			returnVal = true;
		} else if ((mCallForwardData == null) && (mNewCallForwardData != null)) {
			returnVal = false;
		} else {
			if (mCallForwardData.isActive() != mNewCallForwardData.isActive()) {
				returnVal = false;
			} else if (mCallForwardData.getNbRings() != mNewCallForwardData.getNbRings()) {
				returnVal = false;
			} else if (mCallForwardData.isRingSplashEnabled() != mNewCallForwardData.isRingSplashEnabled()) {
				returnVal = false;
			} else if ((mCallForwardData.getForwardNumber() == null) && (mNewCallForwardData.getForwardNumber() != null)) {
				returnVal = false;
			} else if ((mCallForwardData.getForwardNumber() != null) && (mNewCallForwardData.getForwardNumber() == null)) {
				returnVal = false;
			} else if ((mCallForwardData.getForwardNumber() != null) && (mNewCallForwardData.getForwardNumber() != null)
					&& (!mNewCallForwardData.getForwardNumber().equalsIgnoreCase(mCallForwardData.getForwardNumber()))) {
				returnVal = false;
			} else {
				returnVal = true;
			}
		}
		return returnVal;
	}

	/**
	 * Compares number and description case-insensitively, with null equal only to null, then the
	 * active, diversion-inhibitor, answer-confirmation and call-control flags.
	 */
	private boolean isSameLocation(AnywhereLocation mLocData, AnywhereLocation mNewLocData) {
		boolean returnVal = false;
		if (((mLocData.getPhoneNumber() == null) && (mNewLocData.getPhoneNumber() != null))
				|| ((mLocData.getPhoneNumber() != null) && (mNewLocData.getPhoneNumber() == null))) {
			returnVal = false;
		} else if ((mLocData.getPhoneNumber() != null) && (mNewLocData.getPhoneNumber() != null)
				&& (!mLocData.getPhoneNumber().equalsIgnoreCase(mNewLocData.getPhoneNumber()))) {
			returnVal = false;
		} else if (mLocData.isActive() != mNewLocData.isActive()) {
			returnVal = false;
		} else if (((mLocData.getDescription() == null) && (mNewLocData.getDescription() != null))
				|| ((mLocData.getDescription() != null) && (mNewLocData.getDescription() == null))) {
			returnVal = false;
		} else if ((mLocData.getDescription() != null) && (mNewLocData.getDescription() != null)
				&& (!mLocData.getDescription().equalsIgnoreCase(mNewLocData.getDescription()))) {
			returnVal = false;
		} else if (mLocData.isUsingDiversionInhibitor() != mNewLocData.isUsingDiversionInhibitor()) {
			returnVal = false;
		} else if (mLocData.hasAnswerConfirmation() != mNewLocData.hasAnswerConfirmation()) {
			returnVal = false;
		} else if (mLocData.hasCallControl() != mNewLocData.hasCallControl()) {
			returnVal = false;
		} else {
			returnVal = true;
		}
		return returnVal;
	}

	/**
	 * The update is addressed by the old location's phone number and sent only when something
	 * changed.
	 */
	public void saveLocation(AnywhereLocation mLocData, AnywhereLocation mNewLocData) throws XsiException {
		if (!isSameLocation(mLocData, mNewLocData)) {
			XsiClient rManager = XsiSessionManager.getInstance().createRequestManager(
					XsiSessionManager.getInstance().getLoginCredentials());
			rManager.updateLocation(mLocData.getPhoneNumber(), mNewLocData);
		}
	}

	public void notifyDialingServiceChanged() {
		Uri uri = Uri.parse("observer:dialingservice");
		dispatchChange(false, uri);
	}

	/**
	 * Only auto-load features count, matching what decrementPendingRequests subtracts.
	 */
	private void incrementPendingRequests(FeatureData<?> feature) {
		if (feature != null && feature.getInitMode() == 1) {
			pendingRequestCount.incrementAndGet();
		}
	}

	private void decrementPendingRequests(FeatureData<?> feature) {
		if (feature != null && feature.getInitMode() == 1) {
			pendingRequestCount.decrementAndGet();
			int count = pendingRequestCount.get();
			// Zero tells observers that every counted request has finished.
			if (count == 0) {
				Uri uri = Uri.parse("observer:callsettingsCompleted");
				dispatchChange(false, uri);
			}
		}
	}

	/**
	 * Only Mobility, Anywhere and remote office count, as they feed updateCallOptions.
	 */
	private void incrementCallInfoRequests(FeatureData<?> feature) {
		if (feature != null
				&& (feature.getFeatureId() == 208 || feature.getFeatureId() == 207 || feature.getFeatureId() == 205)) {
			callInfoRequestCount.incrementAndGet();
			AppLogger.logDebug("CallSettingsManager", "Increment call info request count " + callInfoRequestCount.get());
		}
	}

	private void decrementCallInfoRequests(FeatureData<?> feature) {
		if (feature != null
				&& (feature.getFeatureId() == 208 || feature.getFeatureId() == 207 || feature.getFeatureId() == 205)) {
			callInfoRequestCount.decrementAndGet();
			AppLogger.logDebug("CallSettingsManager", "Decrement call info request count " + callInfoRequestCount.get());
		}
	}

	public void restoreOutgoingOption(int callOption) {
		int currentCallOption = CallSettings.getInstance().getOutgoingCallOption();
		// If the previous call option was VoIP and it is no longer active, restore
		// the call option that was saved in preference.

		if (callOption == 3 && currentCallOption != 3) {
			int toRestore = PreferenceUtil.getUserInt("lastOutgoingCallOption", getInstance().getDefaultCallingOption());
			IrisUtils.setOutgoingCallOption(toRestore);
		}
	}

	/**
	 * Depends on the flags from the last updateCallOptions run; before any run all are false and
	 * the result is -1.
	 */
	public int getDefaultCallingOption() {
		ConfigDetailsBean details = IrisUtils.getConfigDetails();
		String defaultDialing = null;
		if (details != null) {
			defaultDialing = details.getDefaultCallingService();
		}
		int defaultVal = resolveDefaultOption(defaultDialing);
		return defaultVal;
	}

	/**
	 * Turns do-not-disturb (200) on or off from the given state. The activity is held weakly so a
	 * pending task does not keep it alive.
	 */
	public static class FeatureToggleTask extends AsyncTaskBase<Void, Void, Boolean> {
		private String errorMessage;
		private int errorCode;
		private CallForwardNoAnswer newFeatureData;
		private CallForwardNoAnswer oldFeatureData;
		private boolean enabled;
		private WeakReference<Activity> activityRef;

		public FeatureToggleTask(Activity activity, boolean state) {
			enabled = state;
			activityRef = new WeakReference<Activity>(activity);
		}

		@Override
		protected void onPreExecute() {
			// save/retrieve old/new settings local to instance
			FeatureData<?> fd = getInstance().getFeature(200);
			// The new DND state is built only from loaded data; when it already matches the
			// request, completion runs at once and no progress is shown.
			if (fd != null) {
				if (fd.isSupported() && fd.isLoaded()) {
					oldFeatureData = (CallForwardNoAnswer) fd.getData();
					if (oldFeatureData != null) {
						newFeatureData = new CallForwardNoAnswer(enabled, null, false, 0);
						if (oldFeatureData.isActive() == newFeatureData.isActive()) {
							// Same as old state. no need to update
							onPostExecute(true);
							return;
						}
					}
				}
			} else {
				// With no DND entry in the registry, completion runs at once.
				onPostExecute(true);
			}
			if (fd != null && activityRef != null) {
				IrisUtils.showProgress(activityRef.get(), "");
			}
		}

		@Override
		protected Boolean doInBackground(Void... nothing) {
			Boolean result = true;
			try {
				// Sends only when the new state differs from the old one; with both null nothing
				// is sent.
				getInstance().saveRemoteOffice(200, newFeatureData, oldFeatureData);
			} catch (XsiRequestException ex) {
				ServiceError e = ex.getXsiError();
				errorMessage = e.getErrorMessage();
				errorCode = e.getErrorCode();
			} catch (UnauthorizedXsiException ex) {
				errorMessage = ex.getMessage();
				errorCode = -2;
			} catch (MissingCredentialsException ex) {
				errorMessage = ex.getMessage();
				errorCode = -2;
			} catch (NetworkProblemException ex) {
				errorMessage = ex.getMessage();
				errorCode = -1;
			} catch (XsiException ex) {
				errorMessage = ex.getMessage();
				errorCode = -3;
			}
			if (errorCode != 0) {
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			IrisUtils.hideProgress();
			if (result == false) {
				Notification2 notification = new Notification2(errorCode, errorMessage, System.currentTimeMillis());
				SystemNotificationManager.getInstance().raise(notification);
			} else {
				FeatureData<?> fd = getInstance().getFeature(200);
				// On success DND is reset and loaded again, so the fresh state arrives through the
				// donotdisturb_value broadcast.
				if (fd != null && fd.isSupported() && fd.isLoaded()) {
					fd.reset();
					getInstance().requestFeature(fd);
				}
			}
		}
	}

	/**
	 * Checks off the main thread whether features that reach this device's own number are switched
	 * off, then shows the sign-out dialog on the UI thread. The checks run only when push
	 * notifications are enabled, or VoIP is shown and active.
	 */
	public void logout(Activity activity) {
		AppLogger.logDebug("CallSettingsManager", "call setting logout");
		IrisUtils.showProgress(activity, "");
		new Thread() {
			@Override
			public void run() {
				boolean hasDisabledBWA = false;
				boolean hasDisabledBWM = false;
				boolean hasDisabledRO = false;
				AnywhereLocation anywhereLocation = null;
				MobilityConfig mobilityData = null;
				MobilityNumber mobileIdentity = null;
				CallForwardNoAnswer roDataSet = null;
				ClientSettings config = CallController.getInstance().getUCConfiguration();
				if (config != null && (config.isPushNotificationEnabled() || (config.isVoipShown() && CallingModuleManager.getInstance().isVoipMode()))) {
					AppLogger.logDebug("CallSettingsManager",
							"logout::push notify & Voip enabled");
					String ownNumber = CallSettings.getInstance().getOwnPhoneNumber();
					if (!TextUtils.isEmpty(ownNumber)) {
						AppLogger.logDebug("CallSettingsManager", "logout::ownNumber: " + ownNumber);
						// Each fetch is skipped while the network is down, and a failure is only
						// logged, so sign-out still reaches the dialog.
						if (NetworkStatus.getInstance().isAvailable(activity)) {
							// BroadWorks anywhere
							try {
								anywhereLocation = CallSettingsFetcher.fetchAnywhereLocation(ownNumber);

								if (anywhereLocation != null && !anywhereLocation.isActive()){
									AppLogger.logDebug("CallSettingsManager", "logout::BroadWorks anywhere location disabled");
									hasDisabledBWA = true;
								}
							} catch (XsiException e) {
								AppLogger.logException("CallSettingsManager", "", e);
							}
						}
						if (NetworkStatus.getInstance().isAvailable(activity)) {
							// BroadWorks mobility
							try {
								// On newer servers the whole Mobility config is read first; the
								// per-number alerting flag is checked only when that config is
								// active or missing.
								if (CallSettings.getInstance().isBroadWorksVersionAbove21()) {
									XsiClient rManager = XsiSessionManager
											.getInstance()
											.createRequestManager(
													XsiSessionManager
															.getInstance()
															.getLoginCredentials());
									mobilityData = rManager.getMobilityData(CallSettings.getInstance()
											.isBroadWorksVersionAbove20());
									
									if (mobilityData != null && !mobilityData.isActive()) {
										hasDisabledBWM = false;
									}
									else{
										mobileIdentity = CallSettingsFetcher.fetchMobilityNumber(ownNumber);
										if (mobileIdentity != null && !mobileIdentity.isAlerting()) {
											AppLogger.logDebug("CallSettingsManager", "logout::BroadWorks mobility disabled");
											hasDisabledBWM = true;
										}
									}
								} else {
									mobilityData = CallSettingsFetcher
											.fetchMobilityConfig(ownNumber);
									if (mobilityData != null
											&& !mobilityData.isActive()) {
										AppLogger.logDebug("CallSettingsManager", "logout::BroadWorks mobile data disabled");
										hasDisabledBWM = true;
									}
								}
							} catch (Exception e) {
								AppLogger.logException("CallSettingsManager", "", e);
							}
						}
						// BroadWorks RemoteOffice
						if (NetworkStatus.getInstance().isAvailable(activity)) {
							try {
								roDataSet = CallSettingsFetcher.fetchRemoteOffice(ownNumber);
								// Remote office counts as disabled only when it is off but still
								// holds a forward number.
								if (roDataSet != null && !roDataSet.isActive() && !TextUtils.isEmpty(roDataSet.getForwardNumber())) {
									AppLogger.logDebug("CallSettingsManager", "logout::BroadWorks call forward disabled");
									hasDisabledRO = true;
								}
							} catch (XsiException e) {
								AppLogger.logException("CallSettingsManager", "", e);
							}
						}
					}
				}
				// show dialog
				showLogoutDialog(activity, hasDisabledBWA, hasDisabledBWM, hasDisabledRO, anywhereLocation, mobilityData,
						mobileIdentity, roDataSet);
			}
		}.start();
	}

	/**
	 * The enable dialog appears only when the resource allows it and some feature was found off; a
	 * disabled remote office is left out when the ignoreRemoteOffice resource is set.
	 */
	public void showLogoutDialog(Activity activity, 
			final boolean hasDisabledBWA, 
			final boolean hasDisabledBWM,
			final boolean hasDisabledRO, 
			final AnywhereLocation anywhereLocation, 
			final MobilityConfig mobilityData,
			final MobilityNumber mobileIdentity, final CallForwardNoAnswer dataSet) {
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					IrisUtils.hideProgress();
					boolean enableAutomaticCalls = activity.getResources().getBoolean(R.bool.enable_automatic_calls_signout);
					boolean ignoreRO = activity.getResources().getBoolean(R.bool.ignoreRemoteOffice);
					boolean showDialog = enableAutomaticCalls && (hasDisabledBWA || hasDisabledBWM || (!ignoreRO && hasDisabledRO));
					String message, positiveBtnTxt, negativeBtnTxt, neutralBtnTxt;
					if (showDialog) {
						AppLogger.logDebug("CallSettingsManager", "logout::BroadWorks enable dialog");
						message = activity.getString(R.string.push_notification_logout_enable);
						positiveBtnTxt = activity.getString(R.string.yes);
						negativeBtnTxt = activity.getString(R.string.push_notification_enable_deny);
						neutralBtnTxt = activity.getString(R.string.call_cancel);
					} else {
						AppLogger.logDebug("CallSettingsManager", "logout::normal logout dialog");
						message = activity.getString(R.string.signout_cfm);
						positiveBtnTxt = activity.getString(R.string.call_ok);
						negativeBtnTxt = activity.getString(R.string.call_cancel);
						neutralBtnTxt = null;
					}
					IrisUtils.showAlertDialogWithNeutral(activity, activity.getString(R.string.sign_out), message,
							positiveBtnTxt, negativeBtnTxt, neutralBtnTxt, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Positive re-enables the flagged features on a worker thread,
									// only when the enable dialog was shown, then signs out on the
									// UI thread. The neutral button takes no branch here.
									if (which == DialogInterface.BUTTON_POSITIVE) { // YES
										IrisUtils.showProgress(activity, activity.getString(R.string.signing_out));
										new Thread() {
											@Override
											public void run() {
												if (showDialog) {
													// enable BroadWorksAnyWhere
													enableAnywhereLocation(hasDisabledBWA, anywhereLocation);
													// enable Mobility
													enableMobility(hasDisabledBWM, mobileIdentity, mobilityData);
													// enable Remote Office
													enableRemoteOffice(ignoreRO ? false : hasDisabledRO, dataSet);
												}
												if (activity != null) {
													activity.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															((HomeScreenActivity) activity).signOut(false);
														}
													});
												}
											}
										}.start();
									} else if (which == DialogInterface.BUTTON_NEGATIVE) { // NO/CANCEL
										// On the enable dialog, declining signs out without
										// re-enabling anything. On the plain confirmation, cancel
										// simply closes the dialog.
										if(activity!= null && showDialog) {
											IrisUtils.showProgress(activity, activity.getString(R.string.signing_out));
											((HomeScreenActivity) activity).signOut(false);
										}
									}
								}
							});
				}
			});
		}
	}

	/**
	 * Switches the fetched location back on and writes it; errors are only logged so sign-out
	 * continues.
	 */
	private void enableAnywhereLocation(boolean hasDisabledBWA, AnywhereLocation anywhereLocation) {
		if (hasDisabledBWA) {
			try {
				AppLogger.logDebug("CallSettingsManager", "enable BroadWorksAnyWhere");
				anywhereLocation.setActive(true);
				XsiClient rManager = XsiSessionManager.getInstance()
						.createRequestManager(XsiSessionManager.getInstance().getLoginCredentials());
				rManager.updateLocation(anywhereLocation.getPhoneNumber(), anywhereLocation);
			} catch (Exception e) {
				AppLogger.logException("CallSettingsManager", "", e);
			}
		}
	}

	/**
	 * Newer servers switch alerting back on for the mobile number; older ones activate the whole
	 * Mobility config.
	 */
	private void enableMobility(boolean hasDisabledBWM, MobilityNumber mobileIdentity, MobilityConfig mobilityData) {
		if (hasDisabledBWM) {
			try {
				AppLogger.logDebug("CallSettingsManager", "enable BroadWorksAnyMobility");
				if (CallSettings.getInstance().isBroadWorksVersionAbove21()) {
					XsiClient rManager = XsiSessionManager.getInstance()
							.createRequestManager(XsiSessionManager.getInstance().getLoginCredentials());
					rManager.setAlerting(mobileIdentity.getMobileNumber(), true);
				} else {
					mobilityData.setActive(true);
					XsiClient rManager = XsiSessionManager.getInstance()
							.createRequestManager(XsiSessionManager.getInstance().getLoginCredentials());
					rManager.setMobilityData(mobilityData, CallSettings.getInstance().isBroadWorksVersionAbove20());
				}
			} catch (Exception e) {
				AppLogger.logException("CallSettingsManager", "", e);
			}
		}
	}

	/**
	 * Writes an active copy of the fetched settings; since the active flag differs from the
	 * fetched one, saveRemoteOffice sends it.
	 */
	private void enableRemoteOffice(boolean hasDisabledRO, CallForwardNoAnswer dataSet) {
		if (hasDisabledRO) {
			try {
				AppLogger.logDebug("CallSettingsManager", "enable RemoteOffice");
				CallForwardNoAnswer enabledDataSet = new CallForwardNoAnswer(true, dataSet.getForwardNumber(), dataSet.isRingSplashEnabled(),
						dataSet.getNbRings());
				saveRemoteOffice(205, enabledDataSet, dataSet);
			} catch (Exception e) {
				AppLogger.logException("CallSettingsManager", "", e);
			}
		}
	}

	/**
	 * Grants callback on a tablet without phone capability when the callback preference is on and
	 * alert-all has at least one active location.
	 */
	private boolean isCallbackAvailableOnTablet(AnywhereSettings mLocData) {
		boolean bRet = false;
		if (IrisUtils.getContext().getResources().getBoolean(R.bool.isTablet)
				&& PreferenceUtil.getUserBoolean("callback_options", false) && IrisUtils.isTabletWithoutPhone()) {

			if (mLocData != null && mLocData.isAlertAllLocations() && (mLocData.getAnywhereLocations() != null)) {
				for (int i = 0; i < mLocData.getAnywhereLocations().size(); i++) {
					if (((AnywhereLocation) mLocData.getAnywhereLocations().get(i)).isActive()) {
						AppLogger.logDebug("CallSettingsManager",
								"CallBack enabled for Tablet without Phone Capability");
						bRet = true;
						break;
					}
				}
			}
		}
		return bRet;
	}
}
