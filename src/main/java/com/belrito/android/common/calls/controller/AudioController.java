/*
 * Sets up and tears down call audio: routing between speakerphone, handset and Bluetooth, audio
 * focus, and wired-headset plug events. prepareForCall does four things. It creates the Bluetooth
 * manager and media-button receiver when the device has Bluetooth hardware, attaches a Bluetooth
 * listener, takes transient audio focus and starts listening for headset plugs. release undoes
 * those steps, but only once SipCallManager reports no active calls. Speakerphone and headset
 * changes go to every SpeakerphoneListener in a copy-on-write set. bluetoothManager is null until
 * initBluetooth builds it and again after resetBluetooth, and each use checks it first.
 */
package com.belrito.android.common.calls.controller;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import com.belrito.android.common.bluetooth.BluetoothEventsListener;
import com.belrito.android.common.bluetooth.BluetoothManager;
import com.belrito.android.common.bluetooth.MediaButtonReceiver;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.log.AppLogger;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

class AudioController implements IAudioController {

	private static final String TAG = AppLogger.buildCcTag(AudioController.class);

	private Context context;
	private BluetoothManager bluetoothManager;
	private MediaButtonReceiver bluetoothReceiver;
	/**
	 * Copy-on-write set: adding a listener that is already present has no effect. Each loop walks
	 * a snapshot, so a listener removed during a notification still gets that one call.
	 */
	private Set<SpeakerphoneListener> speakerphoneListenerSet = new CopyOnWriteArraySet<SpeakerphoneListener>();
	private AudioManager audioManager;
	private SipCallManager sipCallManager;
	private WiredHeadsetBroadcastReceiver receiver;

	private ComponentName remoteControlResponder;

	public AudioController(Context context, SipCallManager sipCallManager, AudioManager audioManager,
			SpeakerphoneListener speakerphoneListener) {
		this.context = context;
		this.sipCallManager = sipCallManager;
		this.audioManager = audioManager;
		speakerphoneListenerSet.add(speakerphoneListener);
	}

	/**
	 * Turns ACTION_HEADSET_PLUG broadcasts into onHeadSetStateChange calls. A state extra of 1 or
	 * 2 reports connected. Any other value reports disconnected, including the 0 that
	 * Bundle.getInt returns when the extra is absent.
	 */
	public class WiredHeadsetBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			AppLogger.logDebug(TAG, "[bluetoothDevice] wiredheadset broadcast");
			if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
				int state = intent.getExtras().getInt("state");
				if ((state == 1) || (state == 2)) {
					AppLogger.logVerbose(TAG, "[WiredHeadsetBroadcastReceiver] ACTION_HEADSET_PLUG no speaker, headset is plug");
					for (SpeakerphoneListener speakerphoneListener : speakerphoneListenerSet) {
						speakerphoneListener.onHeadSetStateChange(true);
					}
				} else {
					AppLogger.logVerbose(TAG, "[WiredHeadsetBroadcastReceiver] ACTION_HEADSET_PLUG speaker, headset is unplug");
					for (SpeakerphoneListener speakerphoneListener : speakerphoneListenerSet) {
						speakerphoneListener.onHeadSetStateChange(false);
					}
				}
			}
		}
	}

	private void setBluetoothListener(BluetoothEventsListener bluetoothListener) {
		if (bluetoothManager != null) {
			bluetoothManager.addListener(bluetoothListener);
		}
	}

	/**
	 * Order matters: initBluetooth must run before setBluetoothListener, which does nothing while
	 * bluetoothManager is null. Without Bluetooth hardware the listener is never attached.
	 */
	public void prepareForCall(BluetoothEventsListener bluetoothListener) {
		initBluetooth();
		setBluetoothListener(bluetoothListener);
		requestAudioFocus();
		registerHeadsetPlugReceiver();
	}

	@Override
	public void prepareForCall(SpeakerphoneListener speakerphoneListener, BluetoothEventsListener bluetoothEventsListener) {
		// Repeated prepares with the same listener leave a single entry, so it is not notified
		// twice.
		speakerphoneListenerSet.add(speakerphoneListener);
		prepareForCall(bluetoothEventsListener);
	}

	/**
	 * Used only by the pre-API-26 request and abandon calls; focus changes are logged and
	 * otherwise ignored.
	 */
	private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			AppLogger.logDebug(TAG, "[audioFocus] onAudioFocusChange: " + focusChange);
		}
	};

	/**
	 * Asks for transient focus, on API 26+ with speech content and communication-request usage.
	 * The result is only logged, so a denied request does not stop call setup.
	 */
	private void requestAudioFocus() {
		int result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			AudioAttributes playbackAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST)
					.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
			AudioFocusRequest focusRequest =
					new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(playbackAttributes)
							.build();
			result = audioManager.requestAudioFocus(focusRequest);
		} else {
			result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		}
		AppLogger.logDebug(TAG, "[audioFocus] requestAudioFocus result from request: " + result);
	}

	/**
	 * On API 26+ this builds a request with the same gain and attributes as requestAudioFocus.
	 * Older versions abandon through the same listener object that requested focus.
	 */
	private void abandonAudioFocus() {
		if (audioManager != null) {
			int result;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				AudioAttributes playbackAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST)
						.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
				AudioFocusRequest focusRequest =
						new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(playbackAttributes)
								.build();
				result = audioManager.abandonAudioFocusRequest(focusRequest);
			} else {
				result = audioManager.abandonAudioFocus(audioFocusListener);
			}
			AppLogger.logDebug(TAG, "[audioFocus] abandonAudioFocus result from request: " + result);
		}
	}

	private void registerHeadsetPlugReceiver() {
		// ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the current plug
		// state to the receiver right away.
		receiver = new WiredHeadsetBroadcastReceiver();
		context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
	}

	private void unregisterHeadsetPlugReceiver() {
		if (receiver != null) {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, as on a repeated release. Any exception here is dropped.
			try {
				context.unregisterReceiver(receiver);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Changes the speakerphone only when the requested state differs from the current one, but
	 * notifies every listener either way.
	 */
	public void switchSpeakerphone(boolean switchSpeakerOn) {
		if (switchSpeakerOn != getSpeakerOn()) {
			AppLogger.logDebug(TAG, "[bluetoothDevice] switchSpeakerphone " + switchSpeakerOn);
			setSpeakerOn(switchSpeakerOn);
		}
		for (SpeakerphoneListener speakerphoneListener : speakerphoneListenerSet) {
			speakerphoneListener.onSpeakerPhoneSwitched(switchSpeakerOn);
		}
	}

	/**
	 * Does its setup at most once while bluetoothManager is non-null, and only when CallController
	 * reports Bluetooth hardware. The media-button receiver is registered as a broadcast receiver
	 * and also named, by a component in the app's package, as the media-button event receiver.
	 */
	public void initBluetooth() {
		CallController controller = CallController.getInstance();
		if (bluetoothManager == null && controller.hasBluetoothHardware()) {
			bluetoothManager = new BluetoothManager(context, audioManager);
			bluetoothReceiver = new MediaButtonReceiver(bluetoothManager);
			IntentFilter btIntentFilter = MediaButtonReceiver.createIntentFilter();
			context.registerReceiver(bluetoothReceiver, btIntentFilter);
			remoteControlResponder = new ComponentName(controller.getContext().getPackageName(), MediaButtonReceiver.class.getName());
			audioManager.registerMediaButtonEventReceiver(remoteControlResponder);
		}
	}

	private void resetBluetooth() {
		if (bluetoothManager != null) {
			bluetoothManager.release();
			// Clearing the field lets a later initBluetooth build a fresh manager and makes the
			// Bluetooth query methods return false.
			bluetoothManager = null;
			// The mode reset and media-button unregistering sit in their own try, so a failure
			// there still lets unregisterReceiver run below.
			try {
				AppLogger.logDebug(TAG, "[bluetoothDevice] resetBluetooth audio manager mode: " + audioManager.getMode());
				audioManager.setMode(AudioManager.MODE_NORMAL);
				AppLogger.logDebug(TAG, "[bluetoothDevice] resetBluetooth audio changed manager mode: " + audioManager.getMode());
				audioManager.unregisterMediaButtonEventReceiver(remoteControlResponder);
			} catch (Exception e) {
				AppLogger.logException(TAG, "BT", e);
			}
			try {
				context.unregisterReceiver(bluetoothReceiver);
			} catch (Exception e) {
				AppLogger.logException(TAG, "BT", e);
			}
		}
	}

	public boolean isBluetoothDeviceAvailable() {
		return ((bluetoothManager != null) && bluetoothManager.isBluetoothDeviceAvailable());
	}

	public boolean isWaitingForAudioRouteChange() {
		return ((bluetoothManager != null) && bluetoothManager.isWaitingForAudioRouteChange());
	}

	public boolean isAudioThroughBluetooth() {
		return (bluetoothManager != null) && bluetoothManager.isAudioThroughBluetooth();
	}

	public void notifyBluetoothRingtoneStarted() {
		if (bluetoothManager != null) {
			bluetoothManager.acquireServiceForRingtone();
		}
	}

	public void notifyBluetoothRingtoneStopped() {
		if (bluetoothManager != null) {
			bluetoothManager.releaseServiceForRingtone();
		}
	}

	private void setSpeakerOn(boolean on) {
		audioManager.setSpeakerphoneOn(on);
	}

	public boolean getSpeakerOn() {
		return audioManager.isSpeakerphoneOn();
	}

	/**
	 * Goes through switchSpeakerphone, so listeners also get onSpeakerPhoneSwitched(false).
	 */
	private void resetAudioManager() {
		if (audioManager != null) {
			switchSpeakerphone(false);
		}
	}

	@Override
	public void audioThroughSpeaker() {
		AppLogger.logDebug(TAG, "[bluetoothDevice] audioThroughSpeaker ");
		// Routing runs on a new thread because it blocks in waitForServiceConnection.
		new RouteAudioToDeviceThread(true).start();
	}

	@Override
	public void audioThroughHandset() {
		AppLogger.logDebug(TAG, "[bluetoothDevice] audioThroughHandset ");
		new RouteAudioToDeviceThread(false).start();
	}

	@Override
	public void audioThroughBluetooth() {
		AppLogger.logDebug(TAG, "[bluetoothDevice] audioThroughBluetooth ");
		// The speaker is turned off on the caller's thread before Bluetooth routing starts.
		switchSpeakerphone(false);
		if (bluetoothManager != null) {
			bluetoothManager.startBluetoothRouting();
		}
	}

	/**
	 * Each route request gets its own thread. It stops Bluetooth routing, waits for the Bluetooth
	 * service connection, then sets the speakerphone.
	 */
	private class RouteAudioToDeviceThread extends Thread {

		private boolean switchSpeakerOn = false;

		public RouteAudioToDeviceThread(boolean switchSpeakerOn) {
			// On the model matched by isHandsetDisabledModel, a handset request becomes a speaker
			// request: new RouteAudioToDeviceThread(false) ends with the speaker on.
			this.switchSpeakerOn = switchSpeakerOn || isHandsetDisabledModel();
		}

		@Override
		public void run() {
			if (bluetoothManager != null) {
				bluetoothManager.stopBluetoothRouting();
			}
			// bluetoothManager is read again because release on another thread may null it between
			// the two calls.
			if (bluetoothManager != null) {
				bluetoothManager.waitForServiceConnection();
			}
			switchSpeakerphone(switchSpeakerOn);
		}
	}

	/**
	 * Blocks the calling thread in waitForServiceConnection before reading Bluetooth state. Audio
	 * is rerouted unless a Bluetooth device is available and audio is on it or a route change is
	 * pending. Example: device available, not through Bluetooth, not waiting gives the speaker, or
	 * the handset when a wired headset is on.
	 */
	public void tuneAudioForVideoCall() {
		if (bluetoothManager != null) {
			bluetoothManager.waitForServiceConnection();
		}
		if (!isBluetoothDeviceAvailable() || (!isWaitingForAudioRouteChange() && !isAudioThroughBluetooth())) {
			AppLogger.logDebug(TAG, "[bluetoothDevice] tuneAudioForVideoCall in if");
			if (audioManager.isWiredHeadsetOn()) {
				audioThroughHandset();
			} else {
				audioThroughSpeaker();
			}
		}
	}

	public void release() {
		// While any SIP call is still active, nothing is torn down and the audio setup stays in
		// place.
		if (!sipCallManager.hasActiveCalls()) {
			resetBluetooth();
			abandonAudioFocus();
			resetAudioManager();
			unregisterHeadsetPlugReceiver();
		}
	}

	@Override
	public void release(SpeakerphoneListener speakerphoneListener, BluetoothEventsListener bluetoothEventsListener) {
		// Removing the listener first keeps it from getting the onSpeakerPhoneSwitched(false) sent
		// by resetAudioManager. It is removed even when release tears nothing down.
		speakerphoneListenerSet.remove(speakerphoneListener);
		if (bluetoothManager != null) {
			bluetoothManager.removeListener(bluetoothEventsListener);
		}
		release();
	}

	public void onMobileCallEnded() {
		// Passes the current speaker state, so the device is unchanged and listeners are simply
		// told the state again.
		switchSpeakerphone(audioManager.isSpeakerphoneOn());
		if (bluetoothManager != null) {
			new Thread() { // re-check the Bluetooth route after a short delay
				@Override
				public void run() {
					try {
						// An interrupt ends the one-second wait early, and the Bluetooth step
						// still runs.
						sleep(1000);
					} catch (InterruptedException e) {
					}
					// Checked again after the delay because release may have cleared the manager
					// meanwhile.
					if (bluetoothManager != null) {
						bluetoothManager.onMobileCallEnded();
					}
				}
			}.start();
		}
	}

	public boolean isHandsetDisabledModel() {
		// Exact match against one model string; true forces every handset route to the speaker.
		return Build.MODEL.equals("Lenovo TB3-X70L");
	}
}
