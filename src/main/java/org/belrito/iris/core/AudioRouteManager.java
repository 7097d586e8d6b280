/*
 * Decides whether audio goes to the speakerphone, the handset or Bluetooth, and holds a proximity
 * wake lock while audio plays through the handset. The constructor builds the Bluetooth manager
 * and media button receiver when a default adapter exists. resetBluetooth tears them down and sets
 * the audio mode back to normal, after which initBluetooth can build them again. Speaker and
 * handset switches run on a background thread that stops Bluetooth routing and waits for the
 * service connection before setting the speakerphone. The proximity state is checked again on
 * foreground changes and one second after startProximityMonitoring; unless the screen is off, each
 * check cancels any pending timer.
 */
package org.belrito.iris.core;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import com.belrito.android.common.bluetooth.BluetoothEventsListener;
import com.belrito.android.common.bluetooth.BluetoothManager;
import com.belrito.android.common.bluetooth.MediaButtonReceiver;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.wakelock.WakeLockManager;
import com.belrito.android.log.AppLogger;
import com.ikusicloud.SmartParrot.R;

import org.belrito.iris.audio.AudioPlayer;

public class AudioRouteManager {
	
	protected static final String logTag = AudioRouteManager.class.getSimpleName();
	
	private Context                    context;
	private MediaButtonReceiver        bluetoothReceiver;
	private AudioManager               audioManager;
	private BluetoothManager           bluetoothManager;
	private SpeakerphoneListener       speakerphoneListener;
	private WakeLockManager            proximityWakeLock;
	private ComponentName              mediaButtonComponent;
	/**
	 * Pending delayed proximity check; startProximityMonitoring cancels the previous one before
	 * creating a new one, so only one is referenced here.
	 */
	private ProximityTimerThread       proximityTimer = null;
	/**
	 * Reset to false by startProximityMonitoring and set by onForegroundChanged; the wake lock is
	 * only acquired while it is true.
	 */
	private boolean                    onForeground;
	
    /**
     * Only logs focus changes; the routing state is not touched.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
        	AppLogger.logDebug(logTag, "[VM] onAudioFocusChange: " + focusChange);
        }
    };

    public static interface SpeakerphoneListener {
        public void onSpeakerphoneChanged(boolean isOn);
    }

	/**
	 * Instantiates a new AudioRouteManager and registers some listeners.
	 *
	 * @param context the Context
	 * @param audioManager the AudioManager
	 * @param speakerphoneListener A listener to be notified of speakerphone changes
	 */
	public AudioRouteManager(Context context, AudioManager audioManager, SpeakerphoneListener speakerphoneListener) {
		this.context = context;
		this.audioManager = audioManager;
		this.speakerphoneListener = speakerphoneListener;
		initBluetooth();
		proximityWakeLock = new WakeLockManager(this.context);
	}
	
	/**
	 * Turns on/off the speakerphone.
	 *
	 * @param isOn if true, switch on
	 */
	public void setSpeakerphone(boolean isOn) {
		// AudioManager is only called when the state actually changes, but the listener below is
		// told the requested value on every call, even when nothing changed.
		if (isOn != isSpeakerphoneOn()) {
			AppLogger.logDebug(logTag, "[VM] switchSpeakerphone " + isOn);
			applySpeakerphone(isOn);
		}

		if (speakerphoneListener != null) {
			speakerphoneListener.onSpeakerphoneChanged(isOn);
		}
	}
	
	/**
	 * Checks if is bluetooth connected.
	 *
	 * @return true, if is bluetooth connected
	 */
	public boolean isBluetoothConnected() {
		// bluetoothManager is null when no default adapter existed at init, or after
		// resetBluetooth, so both Bluetooth queries then return false.
		return bluetoothManager != null && bluetoothManager.isBluetoothDeviceAvailable();
	}
	
	/**
	 * Checks if is bluetooth audio connected.
	 *
	 * @return true, if is bluetooth audio connected
	 */
	public boolean isBluetoothAudioConnected() {
		return bluetoothManager != null && bluetoothManager.isAudioThroughBluetooth();
	}

	private void applySpeakerphone(boolean isOn) {
	        audioManager.setSpeakerphoneOn(isOn);
	}

	public boolean isSpeakerphoneOn() {
		return audioManager.isSpeakerphoneOn();
	}
	
	public void routeAudioToSpeaker() {
		AppLogger.logDebug(logTag, "[VM] audioThroughSpeaker ");
		new RouteSwitchThread(true).start();
	}
	
	/**
	 * Audio through handset.
	 */
	public void routeAudioToHandset() {
		AppLogger.logDebug(logTag, "[VM] audioThroughHandset ");
		new RouteSwitchThread(false).start();
	}
	
	public void routeAudioToBluetooth() {
		AppLogger.logDebug(logTag, "[VM] audioThroughBluetooth ");
		// Speakerphone is turned off, and the listener is notified, before Bluetooth routing
		// starts; without a Bluetooth manager only the speakerphone change happens.
		setSpeakerphone(false);
		if (bluetoothManager != null) {
			bluetoothManager.startBluetoothRouting();
		}
	}

	public boolean isLenovoTab() {
		return android.os.Build.MODEL.equals("Lenovo TB3-X70L");
	}

	public void initBluetooth() {
		AppLogger.logDebug(logTag, "[VM]  Init bluetooth");
		// Repeat calls do nothing until resetBluetooth sets the manager back to null.
		if(bluetoothManager == null) {
			if(BluetoothAdapter.getDefaultAdapter() != null){
				bluetoothManager = new BluetoothManager(context,audioManager);
				bluetoothReceiver = new MediaButtonReceiver(bluetoothManager);

				IntentFilter btIntentFilter = MediaButtonReceiver.createIntentFilter();
				context.registerReceiver(bluetoothReceiver, btIntentFilter);

				// Kept in a field so resetBluetooth can unregister the same component from
				// AudioManager.
				mediaButtonComponent = new ComponentName(context.getPackageName(), MediaButtonReceiver.class.getName());
			    audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);
			}
		}
	}
	
	public void resetBluetooth() {
		AppLogger.logDebug(logTag, "[VM] rest bluetooth");
		if (bluetoothManager != null) {
			bluetoothManager.release();
			// Cleared before the unregistering steps, so later calls treat Bluetooth as absent
			// even if those steps throw.
			bluetoothManager = null;
			try {
				AppLogger.logDebug(logTag, "[VM] resetBluetooth audio manager mode: " + audioManager.getMode());
				audioManager.setMode(AudioManager.MODE_NORMAL);
				AppLogger.logDebug(logTag, "[VM] resetBluetooth audio changed manager mode: " + audioManager.getMode());
			    audioManager.unregisterMediaButtonEventReceiver(mediaButtonComponent);
			} catch (Exception e) {
				AppLogger.logException(logTag, "[VM] BT", e);
			}
			// Separate try blocks, so a failure in the mode reset or the media button
			// unregistration still lets the broadcast receiver be unregistered.
			try {
				context.unregisterReceiver(this.bluetoothReceiver);
			} catch (Exception e) {
				AppLogger.logException(logTag, "[VM] BT", e);
			}
		}
	}

	public void addBluetoothListener(BluetoothEventsListener listener) {
		if(bluetoothManager != null) {
			bluetoothManager.addListener(listener);
		}
	}

	public void removeBluetoothListener(BluetoothEventsListener listener) {
		if(bluetoothManager != null) {
			bluetoothManager.removeListener(listener);
		}
	}
	
	/**
	 * onForeground goes back to false, so the wake lock stays released until
	 * onForegroundChanged(true); the new thread checks again one second later.
	 */
	public void startProximityMonitoring() {
		onForeground = false;
		cancelProximityTimer();
		proximityTimer = new ProximityTimerThread();
		proximityTimer.start();
	}
	
	private void cancelProximityTimer() {
		if (proximityTimer != null) {
			proximityTimer.cancel();
			proximityTimer = null;
		}
	}

	public void onForegroundChanged(boolean isOnForeground) {
		onForeground = isOnForeground;
		updateProximityState();
	}
	
	public void updateProximityState() {
		AppLogger.logDebug(logTag, "[VM] handleProximity");
		// While the screen is reported off, nothing changes: the timer is left running and the
		// wake lock keeps its current state.
		if (CallController.getInstance() != null && CallController.getInstance().isScreenOff()) {
			AppLogger.logDebug(logTag, "[VM] screen is off");
		} else {
			cancelProximityTimer();

			// Handset means no speakerphone, no Bluetooth audio and no wired headset; for example,
			// a wired headset makes this false and releases the lock.
			boolean isOnHandset = !isSpeakerphoneOn() && !isBluetoothAudioConnected() && !audioManager.isWiredHeadsetOn();
			
			// Acquired only when the player exists and is playing, the app is in the foreground,
			// the isTablet resource is false and audio is on the handset; any other case releases
			// it.
			if (AudioPlayer.getInstance() != null && AudioPlayer.getInstance().isPlaying() 
					&& onForeground && !context.getResources().getBoolean(R.bool.isTablet) && isOnHandset) {
				AppLogger.logDebug(logTag, "[VM] acquireProximityWakeLock");
				proximityWakeLock.acquireProximityWakeLock();
			} else {
				AppLogger.logDebug(logTag, "[VM] releaseProximityWakeLock");
				proximityWakeLock.releaseProximityWakeLock();
			}
		}
	}

	private class RouteSwitchThread extends Thread{
		
		private boolean speakerOn;
		
		public RouteSwitchThread(boolean speakerOn){
			// Forced to true when isLenovoTab returns true, so routeAudioToHandset also ends on
			// the speaker for that model.
			this.speakerOn = speakerOn || isLenovoTab();
		}

		public void run() {
			// Runs on this thread because waitForServiceConnection may block; the speakerphone is
			// set only afterwards, and the listener callback also runs here.
			if (bluetoothManager != null) {
				bluetoothManager.stopBluetoothRouting();
				bluetoothManager.waitForServiceConnection();
			}
			setSpeakerphone(this.speakerOn);
		}
	}

	private class ProximityTimerThread extends Thread {
		private boolean cancelled = false;
		public void run() {
			try {
				// An interrupt is swallowed; cancel only sets a flag, so a cancelled thread still
				// sleeps out the second and then skips the check.
				sleep(1000);
			} catch (InterruptedException e) {}
			if (!cancelled)
				updateProximityState();
		}
		public void cancel() {
			cancelled = true;
		}
	}
	
}
