/*
 * Tracks the user's server-side (XSI) calls while a native phone call is in progress, and drives
 * hold, swap, transfer, merge, conference and end requests for them. Channel events and request
 * results arrive on other threads; each is queued on a single-thread pool, and the handlers update
 * a call map plus a current slot and a background slot. After each change the UI listener, the
 * one-second call clock and the calling notification are refreshed. A native idle state, an empty
 * call map or a completed consult transfer releases all of this state. clearXsiCallLogic is the
 * final teardown and leaves the manager unable to send further requests.
 */
package com.belrito.android.common.calls.xsi;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.belrito.android.common.config.ClientSettings;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.CallTimerListener;
import com.belrito.android.common.calls.CallTimerTask;
import com.belrito.android.common.calls.PhoneCallStateHandler;
import com.belrito.android.common.calls.TelephonyStateListener;
import com.belrito.android.common.calls.TriggerXsiCallControlUiListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.CommunicationEventsListener;
import com.belrito.android.common.notifications.CallNotificationManager;
import com.belrito.android.helper.UserAgentHelper;
import com.belrito.android.log.AppLogger;
import com.belrito.android.log.ToastUtils;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;
import com.belrito.rest.Variant.TypeException;
import com.belrito.xsicore.IXsiEventCallback;
import com.belrito.xsicore.XsiManager;
import com.belrito.xsicore.XsiSettings;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.MatchType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import com.ikusicloud.SmartParrot.R;

public class XsiCallManager implements IXsiEventCallback {

	private static final String TAG = AppLogger.buildCcTag(XsiCallManager.class);
	private static final String SUB_TAG = "[xsi-call-manager] ";
	/**
	 * Channel event names, compared case-insensitively in onEventReceived to choose a handler.
	 */
	private static final String XSI_CALL_ANSWERED_EVENT = "xsi:CallAnsweredEvent";
	private static final String XSI_CALL_HELD_EVENT = "xsi:CallHeldEvent";
	private static final String XSI_CALL_ORIGINATED_EVENT = "xsi:CallOriginatedEvent";
	private static final String XSI_CALL_RECEIVED_EVENT = "xsi:CallReceivedEvent";
	private static final String XSI_CALL_RELEASED_EVENT = "xsi:CallReleasedEvent";
	private static final String XSI_CALL_RETRIEVED_EVENT = "xsi:CallRetrievedEvent";
	private static final String XSI_CALL_SUBSCRIPTION_EVENT = "xsi:CallSubscriptionEvent";
	private static final String XSI_CALL_SUBSCRIPTION_RESYNC_EVENT = "xsi:CallSubscriptionResyncEvent";
	private static final String XSI_CALL_TRANSFERRED_EVENT = "xsi:CallTransferredEvent";
	private static final String XSI_CALL_REDIRECTED_EVENT = "xsi:CallRedirectedEvent";
	private static final String XSI_CONFERENCE_HELD_EVENT = "xsi:ConferenceHeldEvent";
	private static final String XSI_CONFERENCE_RETRIEVED_EVENT = "xsi:ConferenceRetrievedEvent";
	private static final String XSI_CONFERENCE_STARTED_EVENT = "xsi:ConferenceStartedEvent";
	private static final String XSI_CONFERENCE_UPDATED_EVENT = "xsi:ConferenceUpdatedEvent";
	private static final String XSI_CONFERENCE_RELEASED_EVENT = "xsi:ConferenceReleasedEvent";
	private static final String ENDPOINT_MOBILITY = "xsi:BroadWorksMobilityEndpoint";
	private static final String ENDPOINT_ANYWHERE = "xsi:BroadWorksAnywhereEndpoint";
	/**
	 * Server error codes read from "ErrorInfo/errorCode". NO_CALL_PRESENT and CALL_NOT_FOUND hold
	 * the same value, so either name matches the same response.
	 */
	private static final int NO_CALL_PRESENT = 101002;
	private static final int CALL_NOT_FOUND = 101002;
	private static final int NO_CONFERENCE_PRESENT = 110640;
	private static final int CALL_ALREADY_IN_CONFERENCE = 110648;
	private static final int ALREADY_AT_MAX_PARTICIPANTS = 110649;
	private static final int BLOCKED_BY_SESSION_ADMIN = 100026;
	private static final int BLOCKED_BY_ZONE_CALLING_RESTRICTIONS = 100022;
	private static final int EMERGENCY_CALL_PRESENT = 110581;

	/**
	 * Known calls keyed by call id. A conference is stored under the fixed key "XSI_CONFERENCE",
	 * and its participants may also have entries of their own. An empty map is what triggers
	 * releaseXsiCallLogic after a call ends.
	 */
	private ConcurrentHashMap<String, XsiCall> xsiCallsMap = new ConcurrentHashMap<String, XsiCall>();
	/**
	 * Runs one task at a time, in submission order, with an unbounded queue.
	 */
	private ThreadPoolExecutor eventsPool = new ThreadPoolExecutor(1, 1, 1L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	/**
	 * Stays null if construction failed or after clearXsiManager; nearly every public operation
	 * checks it and does nothing while it is null.
	 */
	private XsiManager xsiManager;
	private Context ctx;
	private XsiCallEventsListener uiListener;
	/**
	 * The call the UI shows as active; may be an XsiConference. Most operations treat null as "no
	 * calls" and release everything.
	 */
	private XsiCall currentCall;
	/**
	 * At most one other call, usually held. While it or a waiting call exists, any further
	 * incoming call is declined.
	 */
	private XsiCall backgroundCall;
	private TriggerXsiCallControlUiListener triggerUiListener;
	private XsiPhoneStateListener xsiPhoneStateListener;
	/**
	 * Makes onCallEnded exclusive, so two end results touching the map and the slots cannot
	 * interleave.
	 */
	private ReentrantLock endCallLock = new ReentrantLock();
	private CallTimerTask callTimerTask;
	/**
	 * Recreated in initCallTimer after cancelCallTimer nulls it, because a cancelled
	 * java.util.Timer cannot schedule new tasks.
	 */
	private Timer callTimer = new Timer();
	private CommunicationEventsListener communicationEventsListener;
	/**
	 * Forwards each clock tick from CallTimerTask to whichever UI listener is attached at that
	 * moment; with no listener the tick is dropped.
	 */
	private CallTimerListener callClockListener = new CallTimerListener() {

		@Override
		public void onTimeChanged(String clockTime) {
			if (uiListener != null) {
				uiListener.onTimeChanged(clockTime);
			}
		}
	};

	/**
	 * If CallController has no instance, or building the XsiManager throws, the exception is
	 * logged and xsiManager stays null, so request methods become no-ops. The phone state listener
	 * is registered in every case, so native state changes still reach release and init.
	 */
	public XsiCallManager(Context ctx, PhoneCallStateHandler phoneStateHandler) {
		try {
			if (CallController.getInstance() != null) {
				XsiSettings xsiSettings = createXsiSettings();
				xsiManager = new XsiManager(xsiSettings);
				xsiManager.registerEventChannelCallback(this);
			}
		} catch (Exception e) {
			AppLogger.logException(TAG, "", e);
		}
		this.ctx = ctx;
		xsiPhoneStateListener = new XsiPhoneStateListener();
		phoneStateHandler.addListener(xsiPhoneStateListener);
	}

	/**
	 * Starts a single one-second task on first use, with the first tick right away, and reuses it
	 * afterwards. It then resets the count to the seconds elapsed since answerTime. Example: a
	 * call answered 65,000 ms ago gives (int)65000 / 1000 = 65.
	 */
	private synchronized void initCallTimer(long answerTime) {
		// Covers the case where cancelCallTimer has run and left the timer null.
		if (callTimer == null) {
			callTimer = new Timer();
		}
		if (callTimerTask == null) {
			callTimerTask = new CallTimerTask(callClockListener);
			callTimer.schedule(callTimerTask, 0, 1000);
		}

		Date now = new Date();
		// Zero, negative values and Long.MAX_VALUE are skipped, leaving the task's count as it
		// was.
		if (answerTime > 0 && answerTime < Long.MAX_VALUE) {
			int newCount = (int) (now.getTime() - answerTime) / 1000;
			callTimerTask.resetCurrentCount(newCount);
		}
	}

	/**
	 * Both fields are nulled so the next initCallTimer builds a new timer and task. Exceptions
	 * from cancel are ignored, so teardown always goes on.
	 */
	private synchronized void cancelCallTimer() {
		if (callTimer != null) {
			try {
				callTimer.cancel();
				callTimer = null;
			} catch (Exception e) {
			}
		}
		if (callTimerTask != null) {
			try {
				callTimerTask.cancel();
				callTimerTask = null;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Builds connection settings from the CallController singleton and its UC configuration. It
	 * reads controller values directly, so it must only be called while that instance exists; the
	 * constructor checks this first.
	 */
	public static XsiSettings createXsiSettings() {
		CallController controller = CallController.getInstance();

		XsiSettings settings = new XsiSettings();
		ClientSettings ucConfig = controller.getUCConfiguration();
		// A non-empty alternate XSI root wins. Its actions and events paths are applied only when
		// non-empty; otherwise whatever XsiSettings already holds is kept.
		if (controller.hasUCConfiguration() && !TextUtils.isEmpty(ucConfig.getXsiRootAlt())) {
			String xspRoot = ucConfig.getXsiRootAlt();
			settings.setXsiDomain(xspRoot);
			String actionsPath = ucConfig.getXsiActionsPath();
			if (!TextUtils.isEmpty(actionsPath)) {
				settings.setXsiActionsPath(actionsPath);
			}
			String eventsPath = ucConfig.getXsiEventsPath();
			if (!TextUtils.isEmpty(eventsPath)) {
				settings.setXsiEventsPath(eventsPath);
			}
		} else if (controller.isOldLoginProcedure()) {
			if (controller.hasUCConfiguration()) {
				settings.setXsiDomain(ucConfig.getXsiRoot());
			}
		} else {
			settings.setXsiDomain(controller.getCurrentDomain());
			settings.setXsiActionsPath(controller.getCurrentActionsPath());
		}
		// Credentials and options below are set in every branch. The authentication mode is 0 when
		// getTokenType returns -1, and 2 for any other token type.
		settings.setUserName(controller.getCurrentUsername());
		settings.setPassword(controller.getCurrentPassword());
		settings.setAuthentication(((controller.getTokenType() == -1) ? 0 : 2));

		settings.setUserAgent(UserAgentHelper.getUserAgentBase(controller.getContext()));

		settings.setHeartbeatTimeout(ucConfig.getXsiChannelHeartbeat());
		settings.setIgnoreSslErrors(controller.areAllHTTPCertificatesAllowed());
		settings.setRequestTimeout(30000);
		return settings;
	}

	public void setUIListener(XsiCallEventsListener listener) {
		this.uiListener = listener;
	}

	public void removeUIListener() {
		this.uiListener = null;
	}

	public void setTriggerUIListener(TriggerXsiCallControlUiListener listener) {
		this.triggerUiListener = listener;
	}

	public void removeTriggerUIListener() {
		this.triggerUiListener = null;
	}

	/**
	 * The communication listener is set, removed and called under the instance monitor, so
	 * onCallEnded never sees it half replaced.
	 */
	public synchronized void setCommunicationEventsListener(CommunicationEventsListener communicationEventsListener) {
		this.communicationEventsListener = communicationEventsListener;
	}

	/**
	 * Clears the listener only if the caller passes the same instance, so a stale owner cannot
	 * remove a newer listener.
	 */
	public synchronized void removeCommunicationEventsListener(CommunicationEventsListener communicationEventsListener) {
		if (this.communicationEventsListener == communicationEventsListener) {
			this.communicationEventsListener = null;
		}
	}

	/**
	 * The three channel status callbacks only log; they change no call state.
	 */
	@Override
	public void onEventChannelOpened() {
		AppLogger.logDebug(TAG, SUB_TAG + "onEventChannelOpened class:" + this.toString() + " hash: " + this.hashCode());
	}

	@Override
	public void onEventChannelClosed() {
		AppLogger.logDebug(TAG, SUB_TAG + "onEventChannelClosed");
	}

	@Override
	public void onEventChannelOpenFailed() {
		AppLogger.logDebug(TAG, SUB_TAG + "onEventChannelOpenFailed");
	}

	public XsiCall getCurrentCall() {
		return currentCall;
	}

	public XsiCall getBackgroundCall() {
		return backgroundCall;
	}

	/**
	 * Returns the first waiting call found in the map. The map gives no iteration order, so with
	 * several waiting calls the choice is arbitrary.
	 */
	public XsiCall getWaitingCall() {
		XsiCall result = null;
		Collection<XsiCall> calls = xsiCallsMap.values();
		for (XsiCall call : calls) {
			if (call.isWaiting()) {
				result = call;
				break;
			}
		}
		return result;
	}

	@Override
	public void onEventReceived(final String eventName, final Variant eventData) {
		// Every channel event and every request result is handed to the pool, which runs the
		// handlers one at a time in arrival order. Fields such as currentCall can change between reads
		// inside one handler.
		eventsPool.execute(new Runnable() {

			@Override
			public void run() {
				// Events are handled only while a native call is in progress. Otherwise any event,
				// whatever its name, releases the whole XSI state.
				AppLogger.logDebug(TAG, SUB_TAG + "onEventReceived " + eventName + " " + eventData);

				// close the CCV if there are no CS calls
				if (CallController.getInstance().isNativeCallInProgress()) {
					try {
						// Held and retrieved events only copy the new state onto a known call;
						// unknown call ids are ignored.
						if (XSI_CALL_HELD_EVENT.equalsIgnoreCase(eventName) || XSI_CALL_RETRIEVED_EVENT.equalsIgnoreCase(eventName)) {
							String callId = eventData.getSubValue("call/callId").getString();
							String state = eventData.getSubValue("call/state").getString();
							AppLogger.logDebug(TAG, SUB_TAG + "state " + state);
							XsiCall call = xsiCallsMap.get(callId);
							if (call != null) {
								call.setState(state);
								if (uiListener != null) {
									uiListener.onHoldStateChanged(call);
								}
							}
						} else if (XSI_CALL_RELEASED_EVENT.equalsIgnoreCase(eventName)) {
							// A released call goes through onCallEnded, which promotes the
							// background call or releases everything.
							String callId = eventData.getSubValue("call/callId").getString();
							onCallEnded(callId);
						} else if (XSI_CALL_REDIRECTED_EVENT.equalsIgnoreCase(eventName)) {
							// A redirect ends every call listed in the event, one at a time
							// through onCallEnded.
							Variant callsVariant = eventData.getSubValue("calls/call*", 4);
							if (callsVariant != null) {
								List<Variant> xsiCallVariants = callsVariant.getList();
								for (Variant variant : xsiCallVariants) {
									String callId = variant.getSubValue("callId").getString();
									onCallEnded(callId);
								}
							}
						} else if (XSI_CALL_ORIGINATED_EVENT.equalsIgnoreCase(eventName)) {
							// An originated call that matches this user becomes current, and the
							// previous current moves to background.
							Variant callVariant = eventData.getSubValue("call");
							handleOriginatedCall(callVariant);
						} else if (XSI_CALL_ANSWERED_EVENT.equalsIgnoreCase(eventName)) {
							// updateCall returns null when the endpoint does not match, and then
							// nothing changes. A matched call is stored again with fresh details
							// before it is placed in a slot.
							Variant callVariant = eventData.getSubValue("call");
							XsiCall updatedCall = updateCall(callVariant);
							if (updatedCall != null) {
								// With no answer time in the event, the local clock at handling
								// time is used, so the call clock starts from zero.
								Variant callVariantAnswerTime = eventData.getSubValue("call/answerTime");
								if (callVariantAnswerTime == null) {
									updatedCall.setAnswerTime(System.currentTimeMillis());
								} else {
									updatedCall.setAnswerTime(callVariantAnswerTime.getInt());
								}
								// The answered call becomes current. A different call that was
								// current moves to background, and the call that was in background
								// is dropped from the slots.
								if (currentCall == null) {
									currentCall = updatedCall;
								} else if (!currentCall.equals(updatedCall)) {
									backgroundCall = currentCall;
									currentCall = updatedCall;
								}
								updateCallsOnUi();
							}
						} else if (XSI_CALL_TRANSFERRED_EVENT.equalsIgnoreCase(eventName)) {
							// A transfer refreshes the call's details and answer time but keeps
							// both slots as they are.
							Variant callVariant = eventData.getSubValue("call");
							XsiCall updatedCall = updateCall(callVariant);
							if (updatedCall != null) {
								Variant callVariantAnswerTime = eventData.getSubValue("call/answerTime");
								if (callVariantAnswerTime == null) {
									updatedCall.setAnswerTime(System.currentTimeMillis());
								} else {
									updatedCall.setAnswerTime(callVariantAnswerTime.getInt());
								}
								updateCallsOnUi();
							}
						} else if (XSI_CALL_RECEIVED_EVENT.equalsIgnoreCase(eventName)) {
							// Incoming calls are handled only while the current call has call
							// control; with no current call the event is ignored.
							if (isCallControlEnabled()) {
								Variant callVariant = eventData.getSubValue("call");
								// Only one current, one background and one waiting call are
								// allowed, so a fourth call is declined right away.
								if (backgroundCall != null || getWaitingCall() != null) {
									String callId = callVariant.getSubValue("callId").getString();
									declineIncomingCall(callId);
								} else {
									handleReceivedCall(callVariant);
								}
							}
						} else if (XSI_CALL_SUBSCRIPTION_EVENT.equalsIgnoreCase(eventName) || XSI_CALL_SUBSCRIPTION_RESYNC_EVENT.equalsIgnoreCase(eventName)) {
							// Subscription and resync events carry the full call list and rebuild
							// all state from it.
							handleSubscriptionEvent(eventData);
						} else if (XSI_CONFERENCE_STARTED_EVENT.equalsIgnoreCase(eventName)) {
							onConferenceStarted(eventData);
						} else if (XSI_CONFERENCE_HELD_EVENT.equalsIgnoreCase(eventName)) {
							// Channel conference hold and retrieve events pass code 0, so the hold
							// state is always applied.
							onConferenceHeld(0);
						} else if (XSI_CONFERENCE_RETRIEVED_EVENT.equalsIgnoreCase(eventName)) {
							onConferenceResumed(0);
						} else if (XSI_CONFERENCE_UPDATED_EVENT.equalsIgnoreCase(eventName)) {
							onConferenceUpdated(eventData);
						} else if (XSI_CONFERENCE_RELEASED_EVENT.equalsIgnoreCase(eventName)) {
							onConferenceReleased();
						}
					} catch (TypeException e) {
						// A type mismatch stops the handler midway. Any map or slot changes made
						// before it stay in place.
						AppLogger.logException(TAG, "onEventReceived exception", e);
					}
				} else {
					AppLogger.logDebug(TAG, SUB_TAG + "close CCView - no CS calls ");
					releaseXsiCallLogic();
				}
			}
		});
	}

	/**
	 * Restarts or resyncs the call clock and shows the calling notification only while a current
	 * call exists, then pushes both slots to the UI.
	 */
	private void updateCallsOnUi() {
		if (currentCall != null) {
			initCallTimer(currentCall.getAnswerTime());
			CallController callController = CallController.getInstance();
			CallNotificationManager notificationManager = callController.getAppNotificationManager();
			notificationManager.showXsiCallingNotification();
		}
		onCallsUpdated();

	}

	/**
	 * Hides any blocking spinner before notifying, so every path that ends an operation through
	 * here clears the spinner, even with no UI listener.
	 */
	private void onCallsUpdated() {
		hideBlockingSpinner();
		if (uiListener != null) {
			uiListener.onCallsUpdated(currentCall, backgroundCall);
		}
	}

	/**
	 * Ignores call ids already in the map, so a repeated originated event does not shift the slots
	 * again.
	 */
	private void handleOriginatedCall(Variant callVariant) throws TypeException {
		Endpoint endpoint = getEndpoint(callVariant);
		if (endpoint.endpointMatch) {
			String callId = callVariant.getSubValue("callId").getString();
			XsiCall existingCall = xsiCallsMap.get(callId);
			if (existingCall == null) {
				XsiCall call = extractCallDetails(callVariant, endpoint.endPointNumber, callId);
				// The old background call is dropped from the slots; it still stays in the map.
				backgroundCall = currentCall;
				currentCall = call;
				updateCallsOnUi();
			}
		}
	}

	/**
	 * Returns a freshly parsed call that has also replaced the map entry, or null when the
	 * endpoint is not the user's.
	 */
	private XsiCall updateCall(Variant callVariant) throws TypeException {
		XsiCall result = null;
		Endpoint endpoint = getEndpoint(callVariant);
		if (endpoint.endpointMatch) {
			String callId = callVariant.getSubValue("callId").getString();
			result = extractCallDetails(callVariant, endpoint.endPointNumber, callId);
		}
		return result;
	}

	/**
	 * True as soon as any known call has call control. getEndpoint then accepts every new call
	 * without checking its address.
	 */
	private boolean isEndpointOnMobile() {
		boolean result = false;
		Collection<XsiCall> calls = xsiCallsMap.values();
		for (XsiCall call : calls) {
			if (call.hasCallControl()) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * A new matching incoming call is stored as waiting, not put in a slot. The intent signals the
	 * UI, which later answers it through acceptWaitingCall.
	 */
	private void handleReceivedCall(Variant callVariant) throws TypeException {
		Endpoint endpoint = getEndpoint(callVariant);
		if (endpoint.endpointMatch) {
			String callId = callVariant.getSubValue("callId").getString();
			XsiCall existingCall = xsiCallsMap.get(callId);
			if (existingCall == null) {
				XsiCall call = extractCallDetails(callVariant, endpoint.endPointNumber, callId);
				call.waiting();
				CallController.getInstance().getCallIntentHelper().sendXsiCallIntent();
			}
		}
	}

	/**
	 * Once any call has control, the match is forced with a null number. extractCallDetails then
	 * grants call control outright.
	 */
	private Endpoint getEndpoint(Variant variant) throws TypeException {
		Endpoint endpoint = new Endpoint();
		// check if any call is on mobile
		if (isEndpointOnMobile()) {
			endpoint.endpointMatch = true;
		} else {
			endpoint = getEndpointInfo(variant);
		}
		return endpoint;
	}

	/**
	 * Decides whether an event's endpoint belongs to this user. With SCA the address of record
	 * must equal the incoming or outgoing line port; otherwise the endpoint address is compared
	 * with the user's own number.
	 */
	private Endpoint getEndpointInfo(Variant variant) throws TypeException {
		Endpoint endpoint = new Endpoint();
		CallController controller = CallController.getInstance();
		if (controller.getUCConfiguration().isMnoScaDeployment()) {
			Variant addressOfRecordVariant = variant.getSubValue("endpoint/addressOfRecord");
			if (addressOfRecordVariant != null) {
				String linePort = addressOfRecordVariant.getString();
				String scaIncomingLinePort = controller.getScaIncomingLinePort();
				String scaOutgoingLinePort = controller.getScaOutgoingLinePort();
				// An address of record that matches neither port leaves the match false and the
				// number null.
				if (scaIncomingLinePort.equals(linePort) || scaOutgoingLinePort.equals(linePort)) {
					endpoint.endPointNumber = linePort;
					endpoint.endpointMatch = true;
				}
			}
		} else {
			Variant addressVariant = variant.getSubValue("endpoint/address");
			if (addressVariant != null) {
				String endPointNumber = addressVariant.getString();
				// The number is stored even when it does not match; callers act only on
				// endpointMatch.
				endpoint.endPointNumber = endPointNumber;
				String ownNumber = CallSettings.getInstance().getOwnPhoneNumber();
				PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
				MatchType endpointMatchType = phoneUtil.isNumberMatch(ownNumber, endPointNumber);
				// Any libphonenumber result other than NO_MATCH or NOT_A_NUMBER counts, so
				// SHORT_NSN_MATCH, NSN_MATCH and EXACT_MATCH all accept the endpoint.
				endpoint.endpointMatch = (!MatchType.NO_MATCH.equals(endpointMatchType) && !MatchType.NOT_A_NUMBER.equals(endpointMatchType));
			}
		}
		return endpoint;
	}

	/**
	 * Rebuilds everything from a snapshot. The map and both slots are cleared first, a conference
	 * is built from its participant list, the calls are sorted into the map, and then the slots
	 * are chosen. A snapshot with no calls, or none kept, releases everything.
	 */
	private void handleSubscriptionEvent(Variant eventData) throws TypeException {
		xsiCallsMap.clear();
		currentCall = null;
		backgroundCall = null;
		boolean conferenceCallControl = false;
		XsiConference conference = null;
		Variant conferenceVariant = eventData.getSubValue("conference");
		if (conferenceVariant != null) {
			// The conference's call-control flag comes from its own endpoint type. It is later
			// copied to every participant and can be raised by any matched call below.
			Endpoint endpoint = getEndpointInfo(conferenceVariant);
			if (endpoint.endpointMatch) {
				Variant confenceEndpoint = conferenceVariant.getSubValue("endpoint");
				Variant conferenceEndpointType = confenceEndpoint.getSubValue("@args/type");
				String type = conferenceEndpointType.getString();
				if (ENDPOINT_MOBILITY.equals(type)) {
					conferenceCallControl = CallSettings.getInstance().hasMobilityCallControl();
				} else if (ENDPOINT_ANYWHERE.equals(type)) {
					conferenceCallControl = CallSettings.getInstance().hasAnywhereCallControl(endpoint.endPointNumber);
				}
				Variant participantListVariant = conferenceVariant.getSubValue("conferenceParticipantList/conferenceParticipant*", 4);
				if (participantListVariant != null) {
					conference = new XsiConference();
					// The conference goes into the map before its participants, so hasConference
					// is true as soon as a participant list exists.
					xsiCallsMap.put("XSI_CONFERENCE", conference);
					List<Variant> conferenceCallVariants = participantListVariant.getList();
					for (Variant variant : conferenceCallVariants) {
						String id = variant.getSubValue("callId").getString();
						XsiCall call = new XsiCall(id);
						call.setCallControl(conferenceCallControl);
						conference.addParticipant(call);
					}
				}
			}
		}
		// A snapshot with no call entries releases all state even if a conference was parsed
		// above.
		Variant callsVariant = eventData.getSubValue("calls/call*", 4);
		if (callsVariant == null) {
			releaseXsiCallLogic();
		} else {
			List<Variant> xsiCallVariants = callsVariant.getList();
			ArrayList<XsiCall> tempCalls = new ArrayList<XsiCall>();
			for (Variant variant : xsiCallVariants) {
				String callId = variant.getSubValue("callId").getString();
				Variant endpointVariant = variant.getSubValue("endpoint");
				// Calls without an endpoint element are parsed without a control decision. They
				// are kept only as conference participants, or later if some call grants control.
				if (endpointVariant == null) {
					XsiCall call = extractCallDetails(variant, callId);
					if (conference != null && conference.hasParticipant(call)) {
						call.setCallControl(conferenceCallControl);
						conference.updateParticipant(call);
						// The conference answer time becomes the earliest answer time seen among
						// its participants, so the clock counts from the first answered leg.
						long conferenceCallTime = conference.getAnswerTime();
						long callTime = call.getAnswerTime();
						if (conferenceCallTime > callTime) {
							conferenceCallTime = callTime;
						}
						conference.setAnswerTime(conferenceCallTime);
						xsiCallsMap.put(callId, call);
					} else {
						// Held back until the whole list is read, because a later matched call may
						// still grant control.
						tempCalls.add(call);
					}
				} else {
					Endpoint endpoint = getEndpointInfo(variant);
					if (endpoint.endpointMatch) {
						XsiCall call = extractCallDetails(variant, endpoint.endPointNumber, callId);
						// extractCallDetails has already put a matched call into the map; here it
						// can also turn on control for the calls held back.
						if (call.hasCallControl()) {
							conferenceCallControl = true;
						}
					}
				}
			}

			// Calls held back are added, all with control, only if some matched call or the
			// conference endpoint grants control; otherwise they are discarded.
			if (conferenceCallControl) {
				for (XsiCall call : tempCalls) {
					call.setCallControl(true);
					xsiCallsMap.put(call.getCallId(), call);
				}
			}
			if (xsiCallsMap.isEmpty()) {
				releaseXsiCallLogic();
			} else {
				setInitialCurrentAndBackgroundCall(conference);
				onActiveXsiCall();
			}
		}
	}

	/**
	 * Chooses the slots from the map. A conference is always current, and a non-participant call
	 * then takes current while the conference moves to background. Without a conference, a held
	 * current yields to the next call; otherwise the call answered later is current. Example: A
	 * answered at 100 and B at 200, neither held, gives current B and background A in either
	 * order.
	 */
	private void setInitialCurrentAndBackgroundCall(XsiConference conference) {
		boolean hasConference = (conference != null);
		if (hasConference) {
			currentCall = conference;
		}
		Collection<XsiCall> activeCalls = xsiCallsMap.values();
		for (XsiCall call : activeCalls) {
			// Waiting calls and calls already in a slot are skipped, so they never take a slot
			// here.
			if (!call.equals(currentCall) && !call.equals(backgroundCall) && !call.isWaiting()) {
				if (hasConference) {
					// Participants, and the conference entry itself, are skipped; any other call
					// becomes current over the conference.
					if (!conference.hasParticipant(call) && !call.isConference()) {
						currentCall = call;
						backgroundCall = conference;
					}
				} else if (currentCall == null) {
					currentCall = call;
				} else if (backgroundCall != null) {
					AppLogger.logDebug(TAG, SUB_TAG + "already have two calls - call is lost ");
				} else if (currentCall.isHeld()) {
					backgroundCall = currentCall;
					currentCall = call;
				} else {
					long currentCallAnswerTime = currentCall.getAnswerTime();
					long answerTime = call.getAnswerTime();
					if (currentCallAnswerTime > answerTime) {
						backgroundCall = call;
					} else {
						backgroundCall = currentCall;
						currentCall = call;
					}
				}
			}
		}
		// An alerting current call does not start the clock; it starts once the call is answered
		// through updateCallsOnUi.
		if (!currentCall.isAlerting()) {
			initCallTimer(currentCall.getAnswerTime());
		}
	}

	/**
	 * Parses the call, decides call control, and replaces the map entry. A null number means the
	 * match was forced by a controlled call, so control is granted. Other endpoint types leave
	 * control as XsiCall sets it by default.
	 */
	private XsiCall extractCallDetails(Variant variant, String endPointNumber, String callId) throws TypeException {
		XsiCall call = extractCallDetails(variant, callId);
		if (endPointNumber == null) {
			call.setCallControl(true);
		} else {
			Variant endpoint = variant.getSubValue("endpoint");
			Variant endPointType = endpoint.getSubValue("@args/type");
			String type = endPointType.getString();
			if (ENDPOINT_MOBILITY.equals(type)) {
				call.setCallControl(CallSettings.getInstance().hasMobilityCallControl());
			} else if (ENDPOINT_ANYWHERE.equals(type)) {
				call.setCallControl(CallSettings.getInstance().hasAnywhereCallControl(endPointNumber));
			}
		}
		// The new object replaces any earlier entry under the same id, so later lookups see the
		// latest state.
		xsiCallsMap.put(callId, call);
		// Points a slot holding an equal call at the new object, so the slots never keep a stale
		// copy of a refreshed call.
		if (currentCall != null && currentCall.equals(call)) {
			currentCall = call;
		} else if (backgroundCall != null && backgroundCall.equals(call)) {
			backgroundCall = call;
		}
		return call;
	}

	/**
	 * Builds a call from the event fields only, without touching the map or the slots.
	 */
	private XsiCall extractCallDetails(Variant variant, String callId) throws TypeException {
		XsiCall call = new XsiCall(callId);
		// A missing name or address becomes an empty string, so callers never get null for either.
		Variant nameVariant = variant.getSubValue("remoteParty/name");
		if (nameVariant == null) {
			call.setName("");
		} else {
			call.setName(nameVariant.getString());
		}
		Variant addressVariant = variant.getSubValue("remoteParty/address");
		if (addressVariant == null) {
			call.setAddress("");
		} else {
			call.setAddress(addressVariant.getString());
		}
		// State is required: if it is missing, this line fails and the whole handler stops.
		String state = variant.getSubValue("state").getString();
		call.setState(state);
		// Without an answer time the call keeps XsiCall's own default.
		Variant answerTimeVariant = variant.getSubValue("answerTime");
		if (answerTimeVariant != null) {
			call.setAnswerTime(answerTimeVariant.getInt());
		}
		return call;
	}

	/**
	 * A missing current call is taken to mean the calls are gone, so everything is released.
	 */
	public void toggleHold() {
		AppLogger.logDebug(TAG, SUB_TAG + "toggleHold");
		if (currentCall == null) {
			releaseXsiCallLogic();
		} else if (currentCall.isConference()) {
			toggleConferenceHold();
		} else {
			toggleCallHold();
		}
	}

	/**
	 * Both conference branches apply the result on the event pool. onConferenceHeld and
	 * onConferenceResumed notify the UI even on failure, so it redraws the real state.
	 */
	private void toggleConferenceHold() {
		if (xsiManager != null) {
			if (currentCall.isHeld()) {
				xsiManager.unholdConference(new IResultCallback() {

					@Override
					public void onRequestFinished(final int code, final Variant data, int httpResponseCode, Map<String, String> httpResponseHeaders) {
						eventsPool.execute(new Runnable() {

							@Override
							public void run() {
								onConferenceResumed(code);
							}
						});
					}
				});
			} else {
				xsiManager.holdConference(new IResultCallback() {

					@Override
					public void onRequestFinished(final int code, final Variant data, int httpResponseCode, Map<String, String> httpResponseHeaders) {
						eventsPool.execute(new Runnable() {

							@Override
							public void run() {
								onConferenceHeld(code);
							}
						});
					}
				});
			}
		}
	}

	/**
	 * Sends talk to resume or hold to park, chosen by the current call's local state. The local
	 * state flips only when the request returns code 0.
	 */
	private void toggleCallHold() {
		if (xsiManager != null) {
			if (currentCall.isHeld()) {
				xsiManager.talk(currentCall.getCallId(), new IResultCallback() {

					@Override
					public void onRequestFinished(final int code, final Variant data, int httpResponseCode, Map<String, String> httpResponseHeaders) {
						eventsPool.execute(new Runnable() {

							@Override
							public void run() {
								AppLogger.logDebug(TAG, SUB_TAG + "resume onRequestFinished " + code + " " + data);
								// On failure nothing changes and the UI is not told; the call
								// keeps its previous state.
								if (code == 0) {
									currentCall.resume();
									if (uiListener != null) {
										uiListener.onHoldStateChanged(currentCall);
									}
								}
							}
						});
					}
				});
			} else {
				xsiManager.hold(currentCall.getCallId(), new IResultCallback() {

					@Override
					public void onRequestFinished(final int code, final Variant data, int httpResponseCode, Map<String, String> httpResponseHeaders) {
						eventsPool.execute(new Runnable() {

							@Override
							public void run() {
								AppLogger.logDebug(TAG, SUB_TAG + "hold onRequestFinished " + code + " " + data);
								if (code == 0) {
									currentCall.hold();
									if (uiListener != null) {
										uiListener.onHoldStateChanged(currentCall);
									}
								}
							}

						});
					}
				});
			}
		}
	}

	/**
	 * Places an outgoing call while keeping the current one. A conference goes through
	 * startAddParticipantCall. An active controlled call is held first, and the new call starts
	 * only after the hold succeeds. The new call reaches the slots later, through the originated
	 * event.
	 */
	public void startNewCall(final Activity activity, final String number) {
		AppLogger.logDebug(TAG, SUB_TAG + "startNewCall");
		if (xsiManager != null) {
			showBlockingSpinner(activity, R.string.dialing);
			// The spinner is already showing here; releaseXsiCallLogic hides it again.
			if (currentCall == null) {
				releaseXsiCallLogic();
			} else if (currentCall.isConference()) {
				startAddParticipantCall(activity, number);
			} else if (!currentCall.isHeld() && isCallControlEnabled()) {
				xsiManager.hold(currentCall.getCallId(), new IResultCallback() {

					@Override
					public void onRequestFinished(final int code, final Variant data, int httpResponseCode, Map<String, String> httpResponseHeaders) {
						eventsPool.execute(new Runnable() {

							@Override
							public void run() {
								startNewCallHoldFinished(number, code, data);
							}
						});
					}
				});
			} else {
				startNewCallAfterHold(number);
			}
		}
	}

	/**
	 * The spinner methods are synchronized on the instance, so show and hide calls from the UI
	 * thread and the event pool run one at a time.
	 */
	private synchronized void showBlockingSpinner(Activity activity, int message) {
		CallController callController = CallController.getInstance();
		callController.showBlockingSpinner(activity, message);
	}

	private synchronized void hideBlockingSpinner() {
		CallController callController = CallController.getInstance();
		callController.hideBlockingSpinner();
	}

	/**
	 * Like startNewCall, but the conference as a whole is held before dialing; if it is already
	 * held, dialing starts at once.
	 */
	public void startAddParticipantCall(final Activity activity, final String number) {
		if (xsiManager != null) {
			showBlockingSpinner(activity, R.string.conferencing);
			AppLogger.logDebug(TAG, SUB_TAG + "startAddParticipantCall");
			if (currentCall == null) {
				releaseXsiCallLogic();
			} else if (currentCall.isHeld()) {
				startNewCallAfterHold(number);
			} else {
				xsiManager.holdConference(new IResultCallback() {

					@Override
					public void onRequestFinished(final int code, final Variant data, int httpResponseCode, Map<String, String> httpResponseHeaders) {
						eventsPool.execute(new Runnable() {

							@Override
							public void run() {
								startNewCallHoldFinished(number, code, data);
							}
						});
					}
				});
			}
		}
	}

	/**
	 * A successful newCall result does nothing here; the slots change when the originated event
	 * arrives. Failure shows a toast and refreshes the UI, which also hides the spinner.
	 */
	private void startNewCallAfterHold(final String number) {
		AppLogger.logDebug(TAG, SUB_TAG + "startNewCallAfterHold");
		if (xsiManager != null) {
			xsiManager.newCall(number, null, null, null, null, null, null, new IResultCallback() {

				@Override
				public void onRequestFinished(final int code, final Variant data, int httpResponseCode, Map<String, String> httpResponseHeaders) {
					eventsPool.execute(new Runnable() {

						@Override
						public void run() {
							AppLogger.logDebug(TAG, SUB_TAG + "startNewCall onRequestFinished " + code + " " + data);
							if (code != 0) {
								ToastUtils.showToast(ctx, ctx.getResources().getString(R.string.operation_failed));
								updateCallsOnUi();
							}
						}
					});
				}
			});
		}
	}

	/**
	 * Exchanges the two slots on the server: the current call is held if it is active, and then
	 * the background call is resumed. The references swap only after both requests succeed; any
	 * failure shows a toast and leaves the slots unchanged.
	 */
	public void swap(final Activity activity) {
		if (xsiManager != null) {
			showBlockingSpinner(activity, R.string.swapping);
			AppLogger.logDebug(TAG, SUB_TAG + "swap");
			if (currentCall == null) {
				releaseXsiCallLogic();
			} else if (backgroundCall == null) {
				onCallsUpdated();
			} else if (currentCall.isHeld()) {
				swapResumeBackgroundCall();
			} else {
				xsiManager.hold(currentCall.getCallId(), new IResultCallback() {

					@Override
					public void onRequestFinished(final int code, final Variant data, int httpResponseCode, Map<String, String> httpResponseHeaders) {
						eventsPool.execute(new Runnable() {

							@Override
							public void run() {
								AppLogger.logDebug(TAG, SUB_TAG + "swap hold currentCall onRequestFinished " + code + " " + data);
								if (code == 0) {
									currentCall.hold();
									if (uiListener != null) {
										uiListener.onHoldStateChanged(currentCall);
									}
									swapResumeBackgroundCall();
								} else {
									ToastUtils.showToast(ctx, ctx.getString(R.string.operation_failed));
									onCallsUpdated();
								}
							}
						});
					}
				});
			}
		}
	}

	/**
	 * Joins the two calls to each other. A background conference instead takes the current call in
	 * as a participant. Success releases all local state, since neither leg stays with this user.
	 */
	public void startTransferToBackgroundCall(final Activity activity) {
		if (xsiManager != null) {
			showBlockingSpinner(activity, R.string.transferring);
			AppLogger.logDebug(TAG, SUB_TAG + "startTransferToBackgroundCall");
			if (currentCall == null) {
				releaseXsiCallLogic();
			} else if (backgroundCall == null) {
				onCallsUpdated();
			} else if (backgroundCall.isConference()) {
				addParticipant(activity);
			} else {
				// The current call id goes first and the background call id second.
				xsiManager.consultTransfer(currentCall.getCallId(), backgroundCall.getCallId(), new IResultCallback() {

					@Override
					public void onRequestFinished(final int code, final Variant data, int httpResponseCode, Map<String, String> httpResponseHeaders) {
						eventsPool.execute(new Runnable() {

							@Override
							public void run() {
								AppLogger.logDebug(TAG, SUB_TAG + "attendedTransfer onRequestFinished " + code + " " + data);
								onTransferToBackgroundCallCompleted(code);
							}
						});
					}
				});
			}
		}
	}

	/**
	 * Sends the current call to a number without consultation. Success ends that call locally
	 * through onCallEnded.
	 */
	public void startDirectTransfer(final Activity activity, final String number) {
		AppLogger.logDebug(TAG, SUB_TAG + "startDirectTransfer");
		if (xsiManager != null) {
			showBlockingSpinner(activity, R.string.transferring);
			if (currentCall == null) {
				releaseXsiCallLogic();
			} else {
				// The id is captured before the request, so the result ends the call that was
				// transferred even if currentCall changes meanwhile.
				final String callId = currentCall.getCallId();
				xsiManager.blindTransfer(callId, number, false, new IResultCallback() {

					@Override
					public void onRequestFinished(final int code, final Variant data, int httpResponseCode, Map<String, String> httpResponseHeaders) {
						eventsPool.execute(new Runnable() {

							@Override
							public void run() {
								AppLogger.logDebug(TAG, SUB_TAG + "blindTransfer onRequestFinished " + code + " " + data);
								onTransferCompleted(callId, code);
							}
						});
					}
				});
			}
		}
	}

	/**
	 * Turns the current and background calls into one conference. On success a local conference is
	 * built under the "XSI_CONFERENCE" key, with the earlier answer time, and becomes current
	 * while the background slot is emptied.
	 */
	public void merge(final Activity activity) {
		if (xsiManager != null) {
			showBlockingSpinner(activity, R.string.merging);
			AppLogger.logDebug(TAG, SUB_TAG + "merge");
			if (currentCall == null) {
				releaseXsiCallLogic();
			} else if (backgroundCall == null) {
				onCallsUpdated();
			} else {
				// Both calls are read when the request is sent; the result handler reads the slots
				// again when it runs.
				String callIds[] = { currentCall.getCallId(), backgroundCall.getCallId() };
				xsiManager.startConference(callIds, new IResultCallback() {

					@Override
					public void onRequestFinished(final int code, final Variant data, int httpResponseCode, Map<String, String> httpResponseHeaders) {
						eventsPool.execute(new Runnable() {

							@Override
							public void run() {
								AppLogger.logDebug(TAG, SUB_TAG + "startConference onRequestFinished " + code + " " + data);
								if (code == 0) {
									XsiConference conference = new XsiConference();
									conference.addParticipant(currentCall);
									conference.addParticipant(backgroundCall);
									// Keeps the earlier of the two answer times. Example: current
									// answered at 5000 and background at 3000 gives 3000, so the
									// clock shows the longer duration.
									long currentCallAnswerTime = currentCall.getAnswerTime();
									long backgroundCallAnswerTime = backgroundCall.getAnswerTime();
									if (currentCallAnswerTime > backgroundCallAnswerTime) {
										currentCallAnswerTime = backgroundCallAnswerTime;
									}
									conference.setAnswerTime(currentCallAnswerTime);
									// The participants also keep their own map entries.
									xsiCallsMap.put("XSI_CONFERENCE", conference);
									backgroundCall = null;
									currentCall = conference;
									updateCallsOnUi();
								} else {
									handleErrorCode(data);
									onCallsUpdated();
								}
							}
						});
					}
				});
			}
		}
	}

	/**
	 * Moves the current call into the stored conference. On success the background call, the
	 * conference when called from startTransferToBackgroundCall, becomes current.
	 */
	public void addParticipant(final Activity activity) {
		if (xsiManager != null) {
			showBlockingSpinner(activity, R.string.conferencing);
			AppLogger.logDebug(TAG, SUB_TAG + "addParticipant");
			if (currentCall == null) {
				releaseXsiCallLogic();
			} else {
				xsiManager.addParticipantToConference(currentCall.getCallId(), new IResultCallback() {

					@Override
					public void onRequestFinished(final int code, final Variant data, int httpResponseCode, Map<String, String> httpResponseHeaders) {
						eventsPool.execute(new Runnable() {

							@Override
							public void run() {
								AppLogger.logDebug(TAG, SUB_TAG + "addParticipant onRequestFinished " + code + " " + data);
								if (code == 0) {
									// Requires a conference under the fixed key; this path is
									// reached only when the background call is a conference.
									XsiConference conference = (XsiConference) xsiCallsMap.get("XSI_CONFERENCE");
									conference.addParticipant(currentCall);
									currentCall = backgroundCall;
									backgroundCall = null;
									updateCallsOnUi();
								} else {
									handleErrorCode(data);
									onCallsUpdated();
								}
							}
						});
					}
				});
			}
		}
	}

	/**
	 * Ends the current call, or the whole conference. The result goes through onEndCallFinished,
	 * which treats "already gone" errors as success.
	 */
	public void endCall(final Activity activity) {
		if (xsiManager != null) {
			showBlockingSpinner(activity, R.string.ending);
			AppLogger.logDebug(TAG, SUB_TAG + "endCall");
			// With no current call but a waiting call present, no request is sent here.
			if (currentCall == null) {
				XsiCall waitingCall = getWaitingCall();
				if (waitingCall == null) {
					releaseXsiCallLogic();
				}
			} else if (currentCall.isConference()) {
				xsiManager.endConference(new IResultCallback() {

					@Override
					public void onRequestFinished(final int code, final Variant data, int httpResponseCode, Map<String, String> httpResponseHeaders) {
						eventsPool.execute(new Runnable() {

							@Override
							public void run() {
								onEndCallFinished("XSI_CONFERENCE", code, data);
							}
						});
					}
				});
			} else {
				// The id is captured so the result removes the call that was actually released.
				final String endedCallId = currentCall.getCallId();
				xsiManager.releaseCall(endedCallId, false, 0, new IResultCallback() {

					@Override
					public void onRequestFinished(final int code, final Variant data, int httpResponseCode, Map<String, String> httpResponseHeaders) {
						eventsPool.execute(new Runnable() {

							@Override
							public void run() {
								onEndCallFinished(endedCallId, code, data);
							}
						});
					}
				});
			}
		}
	}

	/**
	 * False when there is no current call. It also gates incoming calls in onEventReceived, so
	 * incoming events are ignored until a controlled current call exists.
	 */
	public boolean isCallControlEnabled() {
		return (currentCall == null) ? false : currentCall.hasCallControl();
	}

	public boolean hasCall() {
		return (currentCall != null);
	}

	public boolean hasBackgroundCall() {
		return (backgroundCall != null);
	}

	public boolean hasConference() {
		return (xsiCallsMap.get("XSI_CONFERENCE") != null);
	}

	/**
	 * Asks the server for calls only while a native call is running and no XSI call is known yet.
	 * A successful result is passed to handleCalls.
	 */
	private void getCalls() {
		if (xsiManager != null) {
			// only fetch calls while a native call is in progress and no XSI call is known yet
			if (CallController.getInstance().isNativeCallInProgress() && !hasCall()) {
				AppLogger.logDebug(TAG, SUB_TAG + "getCalls " + " class:" + this.toString() + " hash: " + this.hashCode());
				xsiManager.getCalls(new IResultCallback() {

					@Override
					public void onRequestFinished(final int code, final Variant data, int httpResponseCode, Map<String, String> httpResponseHeaders) {
						eventsPool.execute(new Runnable() {

							@Override
							public void run() {
								AppLogger.logDebug(TAG, SUB_TAG + "getCalls onRequestFinished " + data);
								if (code == 0) {
									handleCalls(data);
								}
							}
						});
					}
				});
			} else {
				AppLogger.logDebug(TAG, SUB_TAG + "getCalls return - no CS calls or already in xsi call" + " class:" + this.toString() + " hash: " + this.hashCode());
			}
		}
	}

	/**
	 * The trigger listener is one-shot: it is cleared after its first notification, so a later
	 * rebuild does not open the UI again.
	 */
	private void onActiveXsiCall() {
		AppLogger.logDebug(TAG, SUB_TAG + "onActiveXsiCall");
		if (triggerUiListener != null) {
			AppLogger.logDebug(TAG, SUB_TAG + "notifyUI");
			triggerUiListener.onExistingXsiCalls();
			triggerUiListener = null;
		}
		updateCallsOnUi();
	}

	/**
	 * Called when the native phone goes off-hook or rings. It reuses known calls if a trigger
	 * listener waits for them; otherwise it fetches calls, but only when the extended call control
	 * window is enabled.
	 */
	public void initXsiCallLogic() {
		AppLogger.logDebug(TAG, SUB_TAG + "initXsiCallLogic");
		if (hasCall() && triggerUiListener != null) {
			triggerUiListener.onExistingXsiCalls();
		} else if (CallController.getInstance().getUCConfiguration().isExtendedCallControlWindowEnabled()) {
			getCalls();
		}
	}

	/**
	 * Both network hooks only forward to XsiManager and are ignored while it is null.
	 */
	public void internetAvailable() {
		if (xsiManager != null) {
			xsiManager.networkAvailable();
		}
	}

	public void internetUnavailable() {
		if (xsiManager != null) {
			xsiManager.networkUnavailable();
		}
	}

	/**
	 * Second step of swap. backgroundCall is read again when the request is built, and the slots
	 * are exchanged only on code 0.
	 */
	private void swapResumeBackgroundCall() {
		if (xsiManager != null) {
			xsiManager.talk(backgroundCall.getCallId(), new IResultCallback() {

				@Override
				public void onRequestFinished(final int code, final Variant data, int httpResponseCode, Map<String, String> httpResponseHeaders) {
					eventsPool.execute(new Runnable() {

						@Override
						public void run() {
							AppLogger.logDebug(TAG, SUB_TAG + "swap resume backgroundCall onRequestFinished " + code + " " + data);
							if (code == 0) {
								backgroundCall.resume();
								// A plain three-step exchange: the held call moves to background
								// and the resumed call becomes current.
								XsiCall curCall = currentCall;
								currentCall = backgroundCall;
								backgroundCall = curCall;
								updateCallsOnUi();
							} else {
								ToastUtils.showToast(ctx, ctx.getString(R.string.operation_failed));
								onCallsUpdated();
							}
						}
					});
				}
			});
		}
	}

	/**
	 * Serialized by endCallLock so release, redirect, transfer and end results never overlap.
	 * Ending the conference key also drops all its participants.
	 */
	private void onCallEnded(final String callId) {
		AppLogger.logDebug(TAG, SUB_TAG + "callEnded " + callId);
		endCallLock.lock();
		try {
			// The conference is read before removal, so ending its own key can still reach its
			// participant list.
			final XsiConference conference = (XsiConference) xsiCallsMap.get("XSI_CONFERENCE");
			XsiCall endedCall = xsiCallsMap.remove(callId);
			// Ending the conference key also removes every participant's own entry.
			if (conference != null && callId.equals("XSI_CONFERENCE")) {
				List<XsiCall> participants = conference.getParticipants();
				for (XsiCall call : participants) {
					xsiCallsMap.remove(call.getCallId());
				}
			}
			// A participant that ends only leaves the conference; the slots stay as they are.
			if (conference != null && conference.hasParticipant(endedCall)) {
				AppLogger.logDebug(TAG, SUB_TAG + "callEnded confernece participant removed");
				conference.removeParticipant(endedCall);
			} else if (currentCall != null && callId.equals(currentCall.getCallId())) {
				currentCall = backgroundCall;
				backgroundCall = null;
				if (currentCall != null) {
					AppLogger.logDebug(TAG, SUB_TAG + "callEnded currentCall ended, backgroundCall set to current");
					unholdBackgroundCallOnCallEnd();
				}
			} else if (backgroundCall != null && callId.equals(backgroundCall.getCallId())) {
				AppLogger.logDebug(TAG, SUB_TAG + "callEnded backgroundCall ended");
				backgroundCall = null;
			} else if (uiListener != null) {
				uiListener.onWaitingCallTerminated();
			}

			// An empty map releases everything. Remaining calls with no current call close the
			// call UI without clearing the map. Otherwise the UI is refreshed.
			if (xsiCallsMap.isEmpty()) {
				releaseXsiCallLogic();
			} else if (currentCall == null) {
				hideBlockingSpinner();
				onCallEnded();
			} else {
				updateCallsOnUi();
			}
		} catch (Exception e) {
			AppLogger.logException(TAG, "onCallEnded - unexpected exception", e);
		} finally {
			endCallLock.unlock();
		}
	}

	/**
	 * Full local reset: notification, spinner, map, slots and clock. The event channel is
	 * unregistered whenever getEventChannelStatus returns non-zero. The communication listener is
	 * notified last, so it sees the cleared state.
	 */
	public void releaseXsiCallLogic() {
		AppLogger.logDebug(TAG, SUB_TAG + "releaseXsiCallLogic");
		CallController callController = CallController.getInstance();
		if (callController != null) {
			CallNotificationManager notificationManager = callController.getAppNotificationManager();
			if (notificationManager != null) {
				notificationManager.cancelXsiCallingNotification();
			}
			hideBlockingSpinner();
		}
		xsiCallsMap.clear();
		currentCall = null;
		backgroundCall = null;
		cancelCallTimer();
		// xsiManager may already be null after clearXsiManager; then only local state is reset.
		if (xsiManager != null && xsiManager.getEventChannelStatus() != 0) {
			AppLogger.logDebug(TAG, SUB_TAG + "close event channel");
			xsiManager.unregisterForEventPackage(2);
		}
		onCallEnded();
	}

	/**
	 * Called both for a full release and when calls remain but none is current.
	 */
	private synchronized void onCallEnded() {
		if (communicationEventsListener != null) {
			AppLogger.logDebug(TAG, SUB_TAG + "onAllCallsEnded close UI ");
			communicationEventsListener.onCallEnded();
		}
	}

	/**
	 * Final teardown. The phone listener is removed first, so a native state change cannot start
	 * init again during release.
	 */
	public void clearXsiCallLogic() {
		CallController controller = CallController.getInstance();
		controller.removePhoneStateListener(xsiPhoneStateListener);
		releaseXsiCallLogic();
		clearXsiManager();
	}

	/**
	 * Locks on the class, so two instances cannot clear at the same time.
	 */
	private void clearXsiManager() {
		synchronized (XsiCallManager.class) {
			final XsiManager xsiToClear = xsiManager;
			if (xsiToClear != null) {
				// The field is nulled before logout, so requests issued from now on see a null
				// manager and do nothing.
				xsiManager = null;
				xsiToClear.jLogout(new IResultCallback() {

					@Override
					public void onRequestFinished(int statusCode, Variant data, int httpResponseCode, Map<String, String> httpResponseHeaders) {
						// The manager is released whatever status the logout returns.
						xsiToClear.release();
					}
				});
			}
		}
	}

	/**
	 * A failed transfer keeps the call and only clears the spinner through the UI refresh.
	 */
	private void onTransferCompleted(final String callId, final int code) {
		if (code == 0) {
			onCallEnded(callId);
		} else {
			ToastUtils.showToast(ctx, ctx.getString(R.string.operation_failed));
			onCallsUpdated();
		}
	}

	/**
	 * toggleCallHold sends talk because the promoted call is held; the UI learns of the change
	 * when the result arrives.
	 */
	private void unholdBackgroundCallOnCallEnd() {
		if (isCallControlEnabled() && currentCall.isHeld()) {
			toggleCallHold();
		}
	}

	/**
	 * Success drops both legs at once, since the transfer leaves this user with no calls.
	 */
	private void onTransferToBackgroundCallCompleted(final int code) {
		if (code == 0) {
			releaseXsiCallLogic();
		} else {
			ToastUtils.showToast(ctx, ctx.getString(R.string.operation_failed));
			onCallsUpdated();
		}
	}

	/**
	 * Treats "no call" and "no conference" errors as a finished end, because the server no longer
	 * has the call. Other errors keep the call and show a failure toast.
	 */
	private void onEndCallFinished(String callId, final int code, final Variant data) {
		AppLogger.logDebug(TAG, SUB_TAG + "onEndCallFinished onRequestFinished " + code + " " + data);
		if (code == 0) {
			onCallEnded(callId);
		} else {
			long errorCode = -1;
			try {
				Variant errorCodeVariant = data.getSubValue("ErrorInfo/errorCode", 1);
				errorCode = errorCodeVariant.getInt();
			} catch (Exception e) {
				AppLogger.logException(TAG, "onEndCallFinished exception", e);
			}
			// A missing or unreadable error code stays -1, matches neither case, and goes to the
			// failure branch.
			if (errorCode == NO_CALL_PRESENT || errorCode == NO_CONFERENCE_PRESENT) {
				onCallEnded(callId);
			} else {
				ToastUtils.showToast(ctx, ctx.getString(R.string.ending_failed));
				hideBlockingSpinner();
			}
		}
	}

	/**
	 * Shared by startNewCall and startAddParticipantCall once the hold result arrives. currentCall
	 * is read again now, and dialing starts only after the hold is confirmed.
	 */
	private void startNewCallHoldFinished(final String number, final int code, final Variant data) {
		AppLogger.logDebug(TAG, SUB_TAG + "startNewCall hold currentCall onRequestFinished " + code + " " + data);
		if (code == 0) {
			currentCall.hold();
			if (uiListener != null) {
				uiListener.onHoldStateChanged(currentCall);
			}
			startNewCallAfterHold(number);
		} else {
			ToastUtils.showToast(ctx, ctx.getResources().getString(R.string.operation_failed));
			updateCallsOnUi();
		}
	}

	/**
	 * The fetch result is not parsed into calls here. Any call entry in it opens the event
	 * channel, when getEventChannelStatus returns 0, and the channel's subscription events then
	 * build the map through handleSubscriptionEvent.
	 */
	private void handleCalls(Variant data) {
		if (xsiManager != null) {
			Variant xsiCallVariants = data.getSubValue("Calls/call*", 4);
			if (xsiCallVariants != null) {
				if (xsiManager.getEventChannelStatus() == 0) {
					AppLogger.logDebug(TAG, SUB_TAG + "open event channel ");
					xsiManager.registerForEventPackage(2);
				}
			}
		}
	}

	/**
	 * Answers a waiting call by id. An id not in the map only refreshes the UI, which also clears
	 * a spinner left over.
	 */
	public void acceptWaitingCall(final Activity activity, final String callId) {
		if (xsiManager != null) {
			final XsiCall callToAnswer = xsiCallsMap.get(callId);
			if (callToAnswer == null) {
				updateCallsOnUi();
			} else {
				showBlockingSpinner(activity, R.string.answering);
				// Marked alerting before talk, so on success the UI shows the call before its
				// answer time is known, and setInitialCurrentAndBackgroundCall does not start the
				// clock for it.
				callToAnswer.alerting();
				xsiManager.talk(callId, new IResultCallback() {

					@Override
					public void onRequestFinished(final int code, final Variant data, int httpResponseCode, Map<String, String> httpResponseHeaders) {
						eventsPool.execute(new Runnable() {

							@Override
							public void run() {
								final String message = "acceptWaitingCall onRequestFinished";
								AppLogger.logDebug(TAG, SUB_TAG + message + " " + code + " " + data);
								if (code == 0) {
									// The first answered call from idle sends the call intent so
									// the call UI opens; otherwise the old current call moves to
									// background.
									boolean wasIdle = (currentCall == null);
									backgroundCall = currentCall;
									currentCall = callToAnswer;
									if (wasIdle) {
										CallController.getInstance().getCallIntentHelper().sendXsiCallIntent();
									}
								} else {
									ToastUtils.showToast(ctx, ctx.getResources().getString(R.string.operation_failed));
								}
								updateCallsOnUi();
							}
						});
					}
				});
			}
		}
	}

	/**
	 * Removes the call locally before the request, so getWaitingCall and the endpoint checks stop
	 * seeing it at once, whatever the server answers.
	 */
	public void declineIncomingCall(final String callId) {
		if (xsiManager != null) {
			xsiCallsMap.remove(callId);
			xsiManager.releaseCall(callId, true, 0, new IResultCallback() {

				@Override
				public void onRequestFinished(final int code, final Variant data, int httpResponseCode, Map<String, String> httpResponseHeaders) {
					eventsPool.execute(new Runnable() {

						@Override
						public void run() {
							updateCallsOnUi();
						}
					});
				}
			});
			// With no current call, declining leaves nothing to show, so all state is released
			// without waiting for the result.
			if (currentCall == null) {
				releaseXsiCallLogic();
			}
		}
	}

	/**
	 * Picks a toast message from "ErrorInfo/errorCode". Missing data, a missing code, an unknown
	 * code or a parse failure all show the generic failure message.
	 */
	private void handleErrorCode(Variant data) {
		AppLogger.logDebug(TAG, SUB_TAG + "handleErrorCode data " + data);
		if (data == null) {
			ToastUtils.showToast(ctx, ctx.getResources().getString(R.string.operation_failed));
		} else {
			try {
				Variant errorCodeVariant = data.getSubValue("ErrorInfo/errorCode", 1);
				if (errorCodeVariant == null) {
					ToastUtils.showToast(ctx, ctx.getResources().getString(R.string.operation_failed));
				} else {
					long errorCode = errorCodeVariant.getInt();
					if (errorCode == ALREADY_AT_MAX_PARTICIPANTS) {
						ToastUtils.showToast(ctx, ctx.getResources().getString(R.string.bw_error_110649));
					} else if (errorCode == BLOCKED_BY_SESSION_ADMIN) {
						ToastUtils.showToast(ctx, ctx.getResources().getString(R.string.bw_error_100026));
					} else if (errorCode == BLOCKED_BY_ZONE_CALLING_RESTRICTIONS) {
						ToastUtils.showToast(ctx, ctx.getResources().getString(R.string.bw_error_100022));
					} else if (errorCode == EMERGENCY_CALL_PRESENT) {
						ToastUtils.showToast(ctx, ctx.getResources().getString(R.string.bw_error_110581));
					} else if (errorCode == NO_CONFERENCE_PRESENT) {
						ToastUtils.showToast(ctx, ctx.getResources().getString(R.string.bw_error_110640));
					} else if (errorCode == CALL_NOT_FOUND) {
						ToastUtils.showToast(ctx, ctx.getResources().getString(R.string.bw_error_101002));
					} else if (errorCode == CALL_ALREADY_IN_CONFERENCE) {
						ToastUtils.showToast(ctx, ctx.getResources().getString(R.string.bw_error_110648));
					} else {
						ToastUtils.showToast(ctx, ctx.getResources().getString(R.string.operation_failed));
					}
				}
			} catch (Exception e) {
				ToastUtils.showToast(ctx, ctx.getResources().getString(R.string.operation_failed));
				AppLogger.logException(TAG, "handleErrorCode exception", e);
			}
		}
	}

	/**
	 * Builds a local conference from a started event only if none is stored yet. Only participants
	 * already in the map are added; ids not in the map are skipped. The conference takes the
	 * current slot and empties the background slot.
	 */
	private void onConferenceStarted(Variant eventData) throws TypeException {
		XsiConference conference = null;
		XsiConference existingConference = (XsiConference) xsiCallsMap.get("XSI_CONFERENCE");
		if (existingConference == null) {
			boolean conferenceCallControl = false;
			Variant conferenceVariant = eventData.getSubValue("conference");
			if (conferenceVariant != null) {
				Endpoint endpoint = getEndpointInfo(conferenceVariant);
				if (endpoint.endpointMatch) {
					Variant confenceEndpoint = conferenceVariant.getSubValue("endpoint");
					Variant conferenceEndpointType = confenceEndpoint.getSubValue("@args/type");
					String type = conferenceEndpointType.getString();
					if (ENDPOINT_MOBILITY.equals(type)) {
						conferenceCallControl = CallSettings.getInstance().hasMobilityCallControl();
					} else if (ENDPOINT_ANYWHERE.equals(type)) {
						conferenceCallControl = CallSettings.getInstance().hasAnywhereCallControl(endpoint.endPointNumber);
					}
					Variant participantListVariant = conferenceVariant.getSubValue("conferenceParticipantList/conferenceParticipant*", 4);
					if (participantListVariant != null) {
						conference = new XsiConference();
						// The minimum search starts from the local clock. Example: participants
						// answered at 1000 and 2000 give 1000; with no known participants the
						// start time is now.
						long conferenceCallTime = System.currentTimeMillis();
						List<Variant> conferenceCallVariants = participantListVariant.getList();
						for (Variant variant : conferenceCallVariants) {
							String id = variant.getSubValue("callId").getString();
							XsiCall call = xsiCallsMap.get(id);
							if (call != null) {
								long cTime = call.getAnswerTime();
								if (conferenceCallTime > cTime) {
									conferenceCallTime = cTime;
								}
								call.setCallControl(conferenceCallControl);
								conference.addParticipant(call);
							}
						}
						conference.setAnswerTime(conferenceCallTime);
						xsiCallsMap.put("XSI_CONFERENCE", conference);
						backgroundCall = null;
						currentCall = conference;
						updateCallsOnUi();
					}
				}
			}
		}
	}

	/**
	 * The request paths pass the real result code; a non-zero code leaves the state alone but
	 * still tells the UI to redraw.
	 */
	private void onConferenceResumed(int code) {
		AppLogger.logDebug(TAG, SUB_TAG + "onConferenceResumed " + code);
		if (code == 0) {
			currentCall.resume();
		}
		if (uiListener != null) {
			uiListener.onHoldStateChanged(currentCall);
		}
	}

	private void onConferenceHeld(int code) {
		AppLogger.logDebug(TAG, SUB_TAG + "onConferenceHeld " + code);
		if (code == 0) {
			currentCall.hold();
		}
		if (uiListener != null) {
			uiListener.onHoldStateChanged(currentCall);
		}
	}

	/**
	 * Syncs the stored conference with the event's participant list. If the conference endpoint no
	 * longer matches this user, the conference is ended; otherwise participants missing from the
	 * list are removed and new ids are looked up in the map and added.
	 */
	private void onConferenceUpdated(Variant eventData) throws TypeException {
		XsiConference conference = (XsiConference) xsiCallsMap.get("XSI_CONFERENCE");
		if (conference != null) {
			Variant conferenceVariant = eventData.getSubValue("conference");
			if (conferenceVariant != null) {
				Endpoint endpoint = getEndpointInfo(conferenceVariant);
				if (!endpoint.endpointMatch) {
					onCallEnded("XSI_CONFERENCE");
				} else {
					Variant participantListVariant = conferenceVariant.getSubValue("conferenceParticipantList/conferenceParticipant*", 4);
					if (participantListVariant != null) {
						List<Variant> conferenceCallVariants = participantListVariant.getList();
						ArrayList<String> ups = new ArrayList<String>();
						for (Variant variant : conferenceCallVariants) {
							String id = variant.getSubValue("callId").getString();
							ups.add(id);
						}
						// Walks the current list before any additions, so only participants absent
						// from the event are removed.
						List<XsiCall> oldps = conference.getParticipants();
						for (XsiCall oldp : oldps) {
							if (!ups.contains(oldp.getCallId())) {
								conference.removeParticipant(oldp);
							}
						}
						// Each new id is looked up in the map, so a participant never seen before
						// comes back as null.
						for (String pref : ups) {
							XsiCall call = xsiCallsMap.get(pref);
							if (!conference.hasParticipant(call)) {
								conference.addParticipant(call);
							}
						}
						updateCallsOnUi();
					}
				}
			}
		}
	}

	/**
	 * With exactly one participant left, that call takes the conference's slot, current or
	 * background, and the conference key is removed. Any other count ends the conference and every
	 * participant entry.
	 */
	private void onConferenceReleased() {
		XsiConference conference = (XsiConference) xsiCallsMap.get("XSI_CONFERENCE");
		if (conference != null) {
			List<XsiCall> participants = conference.getParticipants();
			if (participants.size() == 1) {
				xsiCallsMap.remove("XSI_CONFERENCE");
				if (conference.equals(currentCall)) {
					currentCall = participants.get(0);
				} else {
					backgroundCall = participants.get(0);
				}
				updateCallsOnUi();
			} else {
				onCallEnded("XSI_CONFERENCE");
			}
		}
	}

	/**
	 * Ties XSI handling to the native phone: idle releases all XSI state; off-hook and ringing
	 * start init. Other states do nothing.
	 */
	private class XsiPhoneStateListener implements TelephonyStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				releaseXsiCallLogic();
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
			case TelephonyManager.CALL_STATE_RINGING:
				initXsiCallLogic();
				break;
			}
		}
	}

	/**
	 * Result of an endpoint check. The number stays null when the match was forced by a controlled
	 * call, and extractCallDetails reads that null as granted control.
	 */
	private static class Endpoint {

		boolean endpointMatch = false;
		String endPointNumber = null;
	}
}
