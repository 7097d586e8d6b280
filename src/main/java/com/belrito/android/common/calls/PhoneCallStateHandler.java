/*
 * Tracks the device's native telephony call and service state and forwards call-state changes to
 * registered listeners. The constructor registers an inner PhoneStateListener with
 * TelephonyManager, and onReceive feeds the polled call state into the same handler, so both paths
 * update the shared flags. callState suppresses repeats, so a change reported by both paths
 * reaches listeners once.
 */
package com.belrito.android.common.calls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.belrito.android.log.AppLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PhoneCallStateHandler extends  BroadcastReceiver {
	private static final String TAG = "TelephoneCallStateHandler";
	/**
	 * A copy-on-write list lets listeners add or remove themselves while a notification loop is
	 * iterating.
	 */
	private List<TelephonyStateListener> listeners;
	private boolean isPhoneCallInProgress;
	private boolean isPhoneCallRinging;
	private boolean canCallEmergencyNumbers;
	
	private volatile int callState = TelephonyManager.CALL_STATE_IDLE;

	public PhoneCallStateHandler(Context context) {		
		listeners = new CopyOnWriteArrayList<TelephonyStateListener>();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoenStateListener, PhoneStateListener.LISTEN_CALL_STATE 
        														| PhoneStateListener.LISTEN_SERVICE_STATE);        
	}
	
	public void addListener(TelephonyStateListener listener) {	
		// Duplicates, judged by equals, are ignored so a listener is notified once per change.
		if(!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	public void removeListener(TelephonyStateListener listener) {
		listeners.remove(listener);
	}
	
	public boolean isPhoneCallInProgress() {
		return isPhoneCallInProgress;
	}
	
	public boolean canCallEmergencyNumbers() {
		return canCallEmergencyNumbers;
	}
	
	public boolean isPhoneCallRinging() {
		return isPhoneCallRinging;
	}
	
	private class DefaultPhoneStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if(state != callState) {
				callState = state;
				switch(state) {
					case TelephonyManager.CALL_STATE_IDLE:
							AppLogger.logDebug(TAG, "CALL_STATE_IDLE");						
						isPhoneCallInProgress = false;
						isPhoneCallRinging = false;
						break;
					case TelephonyManager.CALL_STATE_OFFHOOK:
						AppLogger.logDebug(TAG, "CALL_STATE_OFFHOOK");
						isPhoneCallInProgress = true;
						isPhoneCallRinging = false;
						break;
					// Ringing leaves isPhoneCallInProgress unchanged, so a second call ringing
					// during an active one keeps it true.
					case TelephonyManager.CALL_STATE_RINGING:
						AppLogger.logDebug(TAG, "CALL_STATE_RINGING");
						isPhoneCallRinging = true;
						break;
					// Unknown states still update callState and reach listeners without changing
					// the flags.
					default:
						break;
				}
				for (TelephonyStateListener listener: listeners) {
					listener.onCallStateChanged(state, incomingNumber);
				}
			}
		}
		
		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
				int state = serviceState.getState();
				// False until the first service-state callback; emergency-only service still
				// allows emergency numbers.
				canCallEmergencyNumbers = ((state == ServiceState.STATE_EMERGENCY_ONLY) || (state == ServiceState.STATE_IN_SERVICE));
				
		}
	}
	
	private DefaultPhoneStateListener phoenStateListener = new DefaultPhoneStateListener();

	@Override
	public void onReceive(Context context, Intent intent) {	
		AppLogger.logDebug(TAG, "CALL_STATE Broadcast receive");
		TelephonyManager tm =
			      (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			      // The intent's contents are not read; the state is polled, and listeners receive
			      // an empty string as the number.
			      phoenStateListener.onCallStateChanged(tm.getCallState(), "");
	}	
	
	
}
