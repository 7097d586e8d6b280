/*
 * Fans out VoIP client, call, conference and network events to registered listeners on the thread
 * of one Looper. Each event method captures its arguments, posts a Runnable to a Handler bound to
 * that Looper and returns at once. Later, the Runnable walks the shared listener list and calls
 * every listener that implements the interface matching that event, in registration order.
 * registerHandler and unregisterHandler may change that list from any thread. Because the list is
 * a CopyOnWriteArrayList, each dispatch walks a snapshot taken when its loop starts, and events
 * posted from one thread are delivered in the order they were posted.
 */
package com.belrito.voipclient;

import android.os.Handler;
import android.os.Looper;

import com.belrito.core.Logger;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners opt into events by implementing sub-interfaces of IBaseHandler. One listener object
 * may implement several of them and then receives each of those events. Every event method posts
 * and returns without waiting, so a caller never sees a listener's result or exception.
 */
class VoIPDelegateImpl implements IVoIPDelegate {
	/**
	 * Log tag for the begin and end debug lines written around each dispatch.
	 */
	private static final String TAG = "BSVoIPDelegate";

	/**
	 * Registered listeners in registration order. Each write copies the backing array, so a
	 * listener that registers or unregisters from inside a callback does not disturb the loop in
	 * progress; the change applies from the next dispatch on.
	 */
	private CopyOnWriteArrayList<IBaseHandler> m_delegateList = new CopyOnWriteArrayList<IBaseHandler>();
	/**
	 * Bound to the Looper given at construction. Every dispatch loop runs on that Looper's thread,
	 * so the callbacks this class makes never overlap one another.
	 */
	private Handler m_handler;

	/**
	 * The looper must be looping for posted events to be delivered. The Handler is created once
	 * here and is not replaced afterwards.
	 */
	VoIPDelegateImpl(Looper looper) {
		m_handler = new Handler(looper);
	}

	/**
	 * Adds the listener once. Returns true both when it was added and when an equal listener was
	 * already present, so a second call is a no-op that still reports success.
	 */
	@Override
	public boolean registerHandler(IBaseHandler baseHandler) {
		// contains compares with equals, so a listener equal to a registered one counts as already
		// registered.
		if (!m_delegateList.contains(baseHandler)) {
			return m_delegateList.add(baseHandler);
		}
		return true;
	}

	/**
	 * Removes the first equal listener and returns false if none was registered. A dispatch loop
	 * already running still calls it for the rest of that loop, since it iterates a snapshot.
	 * Runnables that were posted but have not yet run read the list afresh and skip it.
	 */
	@Override
	public boolean unregisterHandler(IBaseHandler baseHandler) {
		return m_delegateList.remove(baseHandler);
	}

	/**
	 * Queues the sign-in notification. The client is forwarded as given, even when null, since
	 * client-level events do not check it. The Runnable reads the listener list only when it runs,
	 * so a listener registered after this call but before delivery still receives the event.
	 */
	void onSignIn(final IVoIPClient client) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				// The begin and end lines bracket the loop, so the gap between them in the log
				// shows how long the listeners took.
				Logger.debug(TAG, "onSignIn begin");
				for (IBaseHandler d : m_delegateList) {
					// Listeners that do not implement SignInHandler are skipped. An exception
					// thrown by one listener leaves the rest of the loop unrun and propagates out
					// of the Looper's message dispatch.
					if (d instanceof SignInHandler) {
						((SignInHandler) d).onSignIn(client);
					}
				}
				Logger.debug(TAG, "onSignIn end");
			}
		});
	}

	/**
	 * The integer reason is forwarded unchanged, with no check on its range.
	 */
	void onSignInFailed(final IVoIPClient client, final int reason) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "onSignInFailed begin");
				for (IBaseHandler d : m_delegateList) {
					if (d instanceof SignInFailedHandler) {
						((SignInFailedHandler) d).onSignInFailed(client, reason);
					}
				}
				Logger.debug(TAG, "onSignInFailed end");
			}
		});
	}

	/**
	 * Plain sign-out carries only the client. Forced sign-out, which has a reason, uses its own
	 * interface below.
	 */
	void onSignOut(final IVoIPClient client) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "onSignOut begin");
				for (IBaseHandler d : m_delegateList) {
					if (d instanceof SignOutHandler) {
						((SignOutHandler) d).onSignOut(client);
					}
				}
				Logger.debug(TAG, "onSignOut end");
			}
		});
	}

	/**
	 * Unlike onSignOut, this event logs its reason on the begin line. Listeners implementing only
	 * SignOutHandler do not receive it.
	 */
	void onForcedSignOut(final IVoIPClient client, final int reason) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "onForcedSignOut(reason=" + reason + ") begin");
				for (IBaseHandler d : m_delegateList) {
					if (d instanceof ForcedSignOutHandler) {
						((ForcedSignOutHandler) d).onForcedSignOut(client, reason);
					}
				}
				Logger.debug(TAG, "onForcedSignOut end");
			}
		});
	}

	/**
	 * Delivered only to UpdatePushRegistrationHandler listeners, with the client reference
	 * forwarded as given.
	 */
	void onUpdatePushRegistration(final IVoIPClient client) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "onUpdatePushRegistration begin");
				for (IBaseHandler d : m_delegateList) {
					if (d instanceof UpdatePushRegistrationHandler) {
						((UpdatePushRegistrationHandler) d).onUpdatePushRegistration(client);
					}
				}
				Logger.debug(TAG, "onUpdatePushRegistration end");
			}
		});
	}

	/**
	 * Turns a calls-availability change into the ConnectivityChangedHandler callback, supplying a
	 * flag computed from the client.
	 */
	void onCallsAvailabilityChanged(final IVoIPClient client) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				final boolean callsAvailable;
				// The flag is read on the Looper thread when the Runnable runs, not when this
				// method was called, so it reflects the client's state at delivery time. A null
				// client short-circuits to false without calling callsAvailable().
				if (client != null && client.callsAvailable()) {
					callsAvailable = true;
				} else {
					callsAvailable = false;
				}

				Logger.debug(TAG, "onCallsAvailabilityChanged begin");
				// Every matching listener receives the same flag, since it is computed once before
				// the loop.
				for (IBaseHandler d : m_delegateList) {
					if (d instanceof ConnectivityChangedHandler) {
						((ConnectivityChangedHandler) d).onConnectivityChanged(client, callsAvailable);
					}
				}
				Logger.debug(TAG, "onCallsAvailabilityChanged end");
			}
		});
	}

	/**
	 * The four counts are forwarded without validation. The type is passed to listeners separately
	 * and is not stored in the info object.
	 */
	void onMessageWaitingIndicationReceived(final IVoIPClient client, final int type, final int newMessages,
			final int oldMessages, final int newUrgentMessages, final int oldUrgentMessages) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				// One MWIMessagesInfo is built per event inside the Runnable, and that same
				// instance is handed to every listener.
				final MWIMessagesInfo bsinfo = new MWIMessagesInfo(newMessages, oldMessages, newUrgentMessages,
						oldUrgentMessages);
				Logger.debug(TAG, "onMessageWaitingIndicationReceived(type=" + type + ",newMessages=" + newMessages
						+ ",oldMessages=" + oldMessages + ",newUrgentMessages=" + newUrgentMessages
						+ ",oldUrgentMessages=" + oldUrgentMessages + ")  begin");
				for (IBaseHandler d : m_delegateList) {
					if (d instanceof MessageWaitingIndicationHandler) {
						((MessageWaitingIndicationHandler) d).onMessageWaitingIndication(client, type, bsinfo);
					}
				}
				Logger.debug(TAG, "onMessageWaitingIndicationReceived end");
			}
		});
	}

	void onRingSplashReceived(final IVoIPClient client, final String user, final boolean privacy, final String from, final String passertedIdentity, final IUri callingNumber) {
		// Built on the calling thread before posting, so its constructor runs on the caller's
		// thread and any exception it throws reaches the caller rather than the Looper. Every
		// listener then receives this one instance.
		final RingSplashInfo info = new RingSplashInfo(user, privacy, from, passertedIdentity, callingNumber);

		m_handler.post(new Runnable() {
			@Override
			public void run() {
				// Only user and from are logged. Privacy, the asserted identity and the calling
				// number are delivered but not written to the log.
				Logger.debug(TAG, "onRingSplashReceived(user=" + user + ",from=" + from + ") begin");
				for (IBaseHandler d : m_delegateList) {
					if (d instanceof RingSplashHandler) {
						((RingSplashHandler) d).onRingSplashReceived(client, info);
					}
				}
				Logger.debug(TAG, "onRingSplashReceived end");
			}
		});
	}

	/**
	 * Carries no client, only the URI of the missed call.
	 */
	void onMissedCall(final IUri uri) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "onMissedCall(uri=" + (uri == null ? "null" : uri.getUriString()) + ") begin");
				// A null URI is logged as the text null and then dropped without reaching any
				// MissedCallHandler.
				if (uri != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof MissedCallHandler) {
							((MissedCallHandler) d).onMissedCall(uri);
						}
					}
				}
				Logger.debug(TAG, "onMissedCall end");
			}
		});
	}

	/**
	 * Handover start and completion share CallHandoverHandler, so a listener implementing it
	 * receives both, in the order they were posted.
	 */
	void onCallHandoverStarted(final IVoIPClient client) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "onCallHandoverStarted begin");
				for (IBaseHandler d : m_delegateList) {
					if (d instanceof CallHandoverHandler) {
						((CallHandoverHandler) d).onCallHandoverStarted(client);
					}
				}
				Logger.debug(TAG, "onCallHandoverStarted end");
			}
		});
	}

	/**
	 * The success flag is forwarded as given and logged on the begin line.
	 */
	void onCallHandoverCompleted(final IVoIPClient client, final boolean success) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "onCallHandoverCompleted(success=" + success + ") begin");
				for (IBaseHandler d : m_delegateList) {
					if (d instanceof CallHandoverHandler) {
						((CallHandoverHandler) d).onCallHandoverCompleted(client, success);
					}
				}
				Logger.debug(TAG, "onCallHandoverCompleted end");
			}
		});
	}

	/**
	 * Ring start and stop both go to RingHandler. Because both post to the same Handler, a start
	 * posted before a stop from the same thread is delivered first.
	 */
	void onStartRing(final IVoIPClient client) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "onStartRing begin");
				for (IBaseHandler d : m_delegateList) {
					if (d instanceof RingHandler) {
						((RingHandler) d).onStartRing(client);
					}
				}
				Logger.debug(TAG, "onStartRing end");
			}
		});
	}

	void onStopRing(final IVoIPClient client) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "onStopRing begin");
				for (IBaseHandler d : m_delegateList) {
					if (d instanceof RingHandler) {
						((RingHandler) d).onStopRing(client);
					}
				}
				Logger.debug(TAG, "onStopRing end");
			}
		});
	}

	/**
	 * Ring-back events use RingBackHandler, an interface separate from RingHandler, so a listener
	 * can take one without the other.
	 */
	void onStartRingBack(final IVoIPClient client) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "onStartRingBack begin");
				for (IBaseHandler d : m_delegateList) {
					if (d instanceof RingBackHandler) {
						((RingBackHandler) d).onStartRingBack(client);
					}
				}
				Logger.debug(TAG, "onStartRingBack end");
			}
		});
	}

	void onStopRingBack(final IVoIPClient client) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "onStopRingBack begin");
				for (IBaseHandler d : m_delegateList) {
					if (d instanceof RingBackHandler) {
						((RingBackHandler) d).onStopRingBack(client);
					}
				}
				Logger.debug(TAG, "onStopRingBack end");
			}
		});
	}

	/**
	 * Call-level events from here on check the call. A null call still produces both log lines,
	 * but no listener is called.
	 */
	void onCallReceived(final IVoIPCall call, final boolean isVideo) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				// getCallID is called only when call is non-null, so building the log line itself
				// does not dereference a null call.
				Logger.debug(TAG, "onCallReceived(callid=" + (call != null ? call.getCallID() : "null") + ",isVideo="
						+ isVideo + ") begin");
				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof CallReceivedHandler) {
							((CallReceivedHandler) d).onCallReceived(call, isVideo);
						}
					}
				}
				Logger.debug(TAG, "onCallReceived end");
			}
		});
	}

	/**
	 * Incoming-accepted, outgoing-accepted and started all go to CallStartedHandler, so one
	 * listener sees all three stages.
	 */
	void onIncomingCallAccepted(final IVoIPCall call) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "onIncomingCallAccepted(callid=" + (call != null ? call.getCallID() : "null")
						+ ") begin");
				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof CallStartedHandler) {
							((CallStartedHandler) d).onIncomingCallAccepted(call);
						}
					}
				}
				Logger.debug(TAG, "onIncomingCallAccepted end");
			}
		});
	}

	void onOutgoingCallAccepted(final IVoIPCall call) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "onOutgoingCallAccepted(callid=" + (call != null ? call.getCallID() : "null")
						+ ") begin");
				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof CallStartedHandler) {
							((CallStartedHandler) d).onOutgoingCallAccepted(call);
						}
					}
				}
				Logger.debug(TAG, "onOutgoingCallAccepted end");
			}
		});
	}

	void onCallStarted(final IVoIPCall call) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "onCallStarted(callid=" + (call != null ? call.getCallID() : "null") + ") begin");
				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof CallStartedHandler) {
							((CallStartedHandler) d).onCallStarted(call);
						}
					}
				}
				Logger.debug(TAG, "onCallStarted end");
			}
		});
	}

	/**
	 * The reason is logged and forwarded unchanged to every CallClosedHandler.
	 */
	void onCallClosed(final IVoIPCall call, final int reason) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "onCallClosed(callid=" + (call != null ? call.getCallID() : "null") + ",reason="
						+ reason + ") begin");
				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof CallClosedHandler) {
							((CallClosedHandler) d).onCallClosed(call, reason);
						}
					}
				}
				Logger.debug(TAG, "onCallClosed end");
			}
		});
	}

	/**
	 * isLocal and ratio are passed through unchanged, with no check on the ratio's range or sign.
	 */
	void onVideoRatioChanged(final IVoIPCall call, final boolean isLocal, final float ratio) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "onVideoRatioChanged(callid=" + (call != null ? call.getCallID() : "null")
						+ ",isLocal=" + isLocal + ",ratio=" + ratio + ") begin");
				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof VideoRatioChangedHandler) {
							((VideoRatioChangedHandler) d).onVideoRatioChanged(call, isLocal, ratio);
						}
					}
				}
				Logger.debug(TAG, "onVideoRatioChanged end");
			}
		});
	}

	/**
	 * The upgrade request, the upgrade and the downgrade each have their own listener interface,
	 * so a listener must implement each one it wants.
	 */
	void onUpgradeToVideoRequested(final IVoIPCall call) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "onUpgradeToVideoRequested(callid=" + (call != null ? call.getCallID() : "null")
						+ ") begin");
				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof UpgradeToVideoRequestedHandler) {
							((UpgradeToVideoRequestedHandler) d).onUpgradeToVideoRequested(call);
						}
					}
				}
				Logger.debug(TAG, "onUpgradeToVideoRequested end");
			}
		});
	}

	void onUpgradedToVideo(final IVoIPCall call) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "onUpgradedToVideo(callid=" + (call != null ? call.getCallID() : "null") + ") begin");
				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof UpgradedToVideoHandler) {
							((UpgradedToVideoHandler) d).onUpgradedToVideo(call);
						}
					}
				}
				Logger.debug(TAG, "onUpgradedToVideo end");
			}
		});
	}

	void onDowngradedToAudio(final IVoIPCall call) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "onDowngradedToAudio(callid=" + (call != null ? call.getCallID() : "null")
						+ ") begin");
				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof DowngradedToAudioHandler) {
							((DowngradedToAudioHandler) d).onDowngradedToAudio(call);
						}
					}
				}
				Logger.debug(TAG, "onDowngradedToAudio end");
			}
		});
	}

	/**
	 * The local hold and resume results go to separate interfaces. The remote side's hold and
	 * resume arrive through onCallHasBeenHeldByTheOtherSide and
	 * onCallHasBeenResumedByTheOtherSide.
	 */
	void onCallHoldStatus(final IVoIPCall call, final boolean isSuccessful) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "onCallHoldStatus(callid=" + (call != null ? call.getCallID() : "null")
						+ "isSuccessful=" + isSuccessful + ") begin");
				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof CallHoldStatusHandler) {
							((CallHoldStatusHandler) d).onCallHoldStatus(call, isSuccessful);
						}
					}
				}
				Logger.debug(TAG, "onCallHoldStatus end");
			}
		});
	}

	void onCallResumeStatus(final IVoIPCall call, final boolean isSuccessful) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "onCallResumeStatus(callid=" + (call != null ? call.getCallID() : "null")
						+ "isSuccessful=" + isSuccessful + ") begin");
				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof CallResumeStatusHandler) {
							((CallResumeStatusHandler) d).onCallResumeStatus(call, isSuccessful);
						}
					}
				}
				Logger.debug(TAG, "onCallResumeStatus end");
			}
		});
	}

	void onCallHasBeenHeldByTheOtherSide(final IVoIPCall call) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "onCallHasBeenHeldByTheOtherSide(callid=" + (call != null ? call.getCallID() : "null")
						+ ") begin");
				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof CallHasBeenHeldByTheOtherSideHandler) {
							((CallHasBeenHeldByTheOtherSideHandler) d).onCallHasBeenHeldByTheOtherSide(call);
						}
					}
				}
				Logger.debug(TAG, "onCallHasBeenHeldByTheOtherSide end");
			}
		});
	}

	void onCallHasBeenResumedByTheOtherSide(final IVoIPCall call) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "onCallHasBeenResumedByTheOtherSide(callid="
						+ (call != null ? call.getCallID() : "null") + ") begin");
				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof CallHasBeenResumedByTheOtherSideHandler) {
							((CallHasBeenResumedByTheOtherSideHandler) d).onCallHasBeenResumedByTheOtherSide(call);
						}
					}
				}
				Logger.debug(TAG, "onCallHasBeenResumedByTheOtherSide end");
			}
		});
	}

	/**
	 * A per-call classification change, checked for a null call. The three events after it carry
	 * no call or client at all.
	 */
	void onInCallSecurityClassificationChanged(final IVoIPCall call) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "onInCallSecurityClassificationChanged(callid="
						+ (call != null ? call.getCallID() : "null") + ") begin");
				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof InCallSecurityClassificationChangedHandler) {
							((InCallSecurityClassificationChangedHandler) d).onInCallSecurityClassificationChanged(call);
						}
					}
				}
				Logger.debug(TAG, "onInCallSecurityClassificationChanged end");
			}
		});
	}

	/**
	 * Takes no arguments, so there is nothing to check: each
	 * SecurityClassificationIndicationFailedHandler is called when the Runnable runs.
	 */
	void onSecurityClassificationIndicationFailed() {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "onSecurityClassificationIndicationFailed begin");
				for (IBaseHandler d : m_delegateList) {
					if (d instanceof SecurityClassificationIndicationFailedHandler) {
						((SecurityClassificationIndicationFailedHandler) d).onSecurityClassificationIndicationFailed();
					}
				}
				Logger.debug(TAG, "onSecurityClassificationIndicationFailed end");
			}
		});
	}

	void onSecurityClassificationUpdated() {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "onSecurityClassificationUpdated begin");
				for (IBaseHandler d : m_delegateList) {
					if (d instanceof SecurityClassificationUpdatedHandler) {
						((SecurityClassificationUpdatedHandler) d).onSecurityClassificationUpdated();
					}
				}
				Logger.debug(TAG, "onSecurityClassificationUpdated end");
			}
		});
	}

	void onSecurityClassificationDisabled() {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "onSecurityClassificationDisabled begin");
				for (IBaseHandler d : m_delegateList) {
					if (d instanceof SecurityClassificationDisabledHandler) {
						((SecurityClassificationDisabledHandler) d).onSecurityClassificationDisabled();
					}
				}
				Logger.debug(TAG, "onSecurityClassificationDisabled end");
			}
		});
	}

	/**
	 * A client-wide mode with no call attached, forwarded unchanged. This differs from
	 * onInCallRecordingStateChanged, which needs a non-null call.
	 */
	void onCallRecordingModeChangedReceived(final int mode) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "onCallRecordingModeChangedReceived(mode=" + mode + ") begin");
				for (IBaseHandler d : m_delegateList) {
					if (d instanceof CallRecordingModeChangedHandler) {
						((CallRecordingModeChangedHandler) d).onCallRecordingModeChanged(mode);
					}
				}
				Logger.debug(TAG, "onCallRecordingModeChangedReceived end");
			}
		});
	}

	void onInCallRecordingStateChanged(final IVoIPCall call) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "onInCallRecordingStateChanged(callid=" + (call != null ? call.getCallID() : "null")
						+ ") begin");
				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof InCallRecordingStateChangedHandler) {
							((InCallRecordingStateChangedHandler) d).onInCallRecordingStateChanged(call);
						}
					}
				}
				Logger.debug(TAG, "onInCallRecordingStateChanged end");
			}
		});
	}

	/**
	 * Conference events carry an IVoIPConferenceCall, and all four go to ConferenceHandler.
	 */
	void onConferenceCallHasBeenCreated(final IVoIPConferenceCall call) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "onConferenceCallHasBeenCreated(callid="
						+ (call != null ? call.getCallID() : "null") + ") begin");
				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof ConferenceHandler) {
							((ConferenceHandler) d).onConferenceCallHasBeenCreated(call);
						}
					}
				}
				Logger.debug(TAG, "onConferenceCallHasBeenCreated end");
			}
		});
	}

	void onConferenceCallHasFailed(final IVoIPConferenceCall call) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "onConferenceCallHasFailed(callid=" + (call != null ? call.getCallID() : "null")
						+ ") begin");
				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof ConferenceHandler) {
							((ConferenceHandler) d).onConferenceCallHasFailed(call);
						}
					}
				}
				Logger.debug(TAG, "onConferenceCallHasFailed end");
			}
		});
	}

	void onConferenceCallParticipantHasBeenAdded(final IVoIPConferenceCall call, final IUri uri) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "onConferenceCallParticipantHasBeenAdded(callid="
						+ (call != null ? call.getCallID() : "null") + ",uri=" + (uri != null ? uri.getUriString() : "null")
						+ ") begin");
				// Both call and uri must be non-null. If either is null, the event is logged and
				// dropped.
				if (call != null && uri != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof ConferenceHandler) {
							((ConferenceHandler) d).onConferenceCallParticipantHasBeenAdded(call, uri);
						}
					}
				}
				Logger.debug(TAG, "onConferenceCallParticipantHasBeenAdded end");
			}
		});
	}

	void onConferenceCallParticipantHasFailedToBeAdded(final IVoIPConferenceCall call, final IUri uri) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "onConferenceCallParticipantHasFailedToBeAdded(callid="
						+ (call != null ? call.getCallID() : "null") + ",uri=" + (uri != null ? uri.getUriString() : "null")
						+ ") begin");
				if (call != null && uri != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof ConferenceHandler) {
							((ConferenceHandler) d).onConferenceCallParticipantHasFailedToBeAdded(call, uri);
						}
					}
				}
				Logger.debug(TAG, "onConferenceCallParticipantHasFailedToBeAdded end");
			}
		});
	}

	/**
	 * Transfer success and failure reach TransferHandler through separate methods, and each is
	 * skipped for a null call.
	 */
	void voipCallHasBeenTransferred(final IVoIPCall call) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "voipCallHasBeenTransferred(callid=" + (call != null ? call.getCallID() : "null")
						+ ") begin");
				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof TransferHandler) {
							((TransferHandler) d).onVoipCallHasBeenTransferred(call);
						}
					}
				}
				Logger.debug(TAG, "voipCallHasBeenTransferred end");
			}
		});
	}

	void voipCallHasNotBeenTransferred(final IVoIPCall call) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "voipCallHasNotBeenTransferred(callid=" + (call != null ? call.getCallID() : "null")
						+ ") begin");
				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof TransferHandler) {
							((TransferHandler) d).onVoipCallHasNotBeenTransferred(call);
						}
					}
				}
				Logger.debug(TAG, "voipCallHasNotBeenTransferred end");
			}
		});
	}

	/**
	 * Delivered to EarlyMediaHandler listeners for a non-null call.
	 */
	void onEarlyMediaReceived(final IVoIPCall call) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "voipCallHasNotBeenTransferred(callid=" + (call != null ? call.getCallID() : "null")
						+ ") begin");
				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof EarlyMediaHandler) {
							((EarlyMediaHandler) d).onEarlyMediaReceived(call);
						}
					}
				}
				Logger.debug(TAG, "voipCallHasNotBeenTransferred end");
			}
		});
	}

	/**
	 * Null name fields are logged as the text null but forwarded to listeners as null. Only the
	 * call is checked, so listeners receive any of the three strings as null.
	 */
	void onCallInfoUpdated(final IVoIPCall call, final String newName, final String newDisplayName, final String domain) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "onCallInfoUpdated(callid=" + (call != null ? call.getCallID() : "null")
						+ ",newName=" + (newName != null ? newName : "null") + ",newDisplayName="
						+ (newDisplayName != null ? newDisplayName : "null") + ",domain=" + (domain != null ? domain : "null") + ") begin");
				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof CallInfoUpdatedHandler) {
							((CallInfoUpdatedHandler) d).onCallInfoUpdated(call, newName, newDisplayName, domain);
						}
					}
				}
				Logger.debug(TAG, "onCallInfoUpdated end");
			}
		});
	}

	/**
	 * Runs without begin or end logging. The text is forwarded even when null, because nothing
	 * here checks it.
	 */
	void onVideoCallDebugTextChanged(final String debugText) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				for (IBaseHandler d : m_delegateList) {
					if (d instanceof DebugHandler) {
						((DebugHandler) d).onVideoCallDebugTextChanged(debugText);
					}
				}
			}
		});
	}

	/**
	 * Shares DebugHandler with the debug-text event, but unlike that event it is skipped when the
	 * call is null.
	 */
	void onSignalLevelChanged(final IVoIPCall call, final int level) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "onSignalLevelChanged(callid=" + (call != null ? call.getCallID() : "null")
						+ ",level=" + level + ") begin");
				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof DebugHandler) {
							((DebugHandler) d).onSignalLevelChanged(call, level);
						}
					}
				}
				Logger.debug(TAG, "onSignalLevelChanged end");
			}
		});
	}

	/**
	 * Start and stop of the incoming video stream both go to IncomingVideoStreamHandler, each for
	 * a non-null call.
	 */
	void onIncomingVideoStreamStarted(final IVoIPCall call) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "onIncomingVideoStreamStarted(callid=" + (call != null ? call.getCallID() : "null") + ") begin");
				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof IncomingVideoStreamHandler) {
							((IncomingVideoStreamHandler) d).onIncomingVideoStreamStarted(call);
						}
					}
				}
				Logger.debug(TAG, "onIncomingVideoStreamStarted end");
			}
		});
	}

	void onIncomingVideoStreamStopped(final IVoIPCall call) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "onIncomingVideoStreamStarted(callid=" + (call != null ? call.getCallID() : "null") + ") begin");
				if (call != null) {
					for (IBaseHandler d : m_delegateList) {
						if (d instanceof IncomingVideoStreamHandler) {
							((IncomingVideoStreamHandler) d).onIncomingVideoStreamStopped(call);
						}
					}
				}
				Logger.debug(TAG, "onIncomingVideoStreamStarted end");
			}
		});
	}

	/**
	 * Both arrays are handed to listeners as the same references. A change to an element, by the
	 * caller before delivery or by one listener, is seen by the listeners after it. Neither array
	 * is checked for null.
	 */
	void notifyNetworkAvailabilityChanged(final int[] networkTypes, final String[] networkIDs) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				// Only the IDs are logged. Arrays.toString prints a null array as null, so this
				// line does not throw when networkIDs is null.
				Logger.debug(TAG, "onNetworkAvailabilityChanged(networkIDs=" + Arrays.toString(networkIDs)
						+ ") begin");
				for (IBaseHandler d : m_delegateList) {
					if (d instanceof NetworkChangeHandler) {
						((NetworkChangeHandler) d).onNetworkAvailabilityChanged(networkTypes, networkIDs);
					}
				}
				Logger.debug(TAG, "onNetworkAvailabilityChanged end");
			}
		});
	}
}
