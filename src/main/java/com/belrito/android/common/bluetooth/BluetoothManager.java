/*
 * Routes call audio between the phone and a connected Bluetooth headset over SCO, and relays
 * headset and button events to registered listeners. initHeadset requests the headset profile
 * proxy and holds serviceSemaphore until HeadsetProfileListener answers, a 3 s timeout fires, or
 * the request fails; route changes also run under that permit. Starting or stopping SCO takes
 * routeSemaphore, which stays held until onAudioStateChanged sees connected or disconnected, or a
 * ControlThread gives up after 15 s. audioRouteState tracks the route with AudioManager's SCO
 * states plus a local disconnecting value, and waitForServiceConnection lets callers block until
 * both permits are free.
 */
package com.belrito.android.common.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.belrito.android.log.AppLogger;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Semaphore;

/**
 * Bluetooth Manager - used to manage a bluetooth device as audio input/output for phone calls
 */
public class BluetoothManager implements BluetoothEventsListener {
    private static final String logTag = AppLogger.buildCcTag(BluetoothManager.class);
    /**
     * Time the profile proxy has to call back before the headset is treated as absent (3000 ms).
     */
    private static final int TIMEOUT_TO_ESTABLISH_BT_CONNECTION = 3 * 1000;
    /**
     * Time a pending SCO connect or disconnect may take before ControlThread forces the state to
     * disconnected (15000 ms).
     */
    private static final int TIMEOUT_TO_ESTABLISH_AUDIO_ROUTE = 15 * 1000;
    // own state while the SCO audio route is being torn down
    private static final int SCO_AUDIO_STATE_DISCONNECTING = 4;

    /**
     * Single permit held while a headset proxy request, a route change or a ringtone is in
     * progress; it may be released by a different thread than the one that took it.
     */
    private Semaphore serviceSemaphore = new Semaphore(1);
    /**
     * Single permit held from the start of an SCO connect or disconnect until the outcome reaches
     * onAudioStateChanged or the watchdog times out.
     */
    private Semaphore routeSemaphore = new Semaphore(1);

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothHeadset headset;
    /**
     * Set only once the proxy reports a device in STATE_CONNECTED; the connect and disconnect
     * callbacks use it to ignore duplicate events.
     */
    private boolean headsetConnected = false;
    private AudioManager audioManager;
    /**
     * When true, audio goes back to the headset after a mobile call ends; set when a headset is
     * found and by startBluetoothRouting, cleared by stopBluetoothRouting.
     */
    private volatile boolean bluetoothRequested = false;
    /**
     * Holds the AudioManager SCO values disconnected, connecting or connected, or
     * SCO_AUDIO_STATE_DISCONNECTING; onAudioStateChanged turns ERROR into disconnected.
     */
    private volatile int audioRouteState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
    /**
     * Copy-on-write, so callbacks iterate a snapshot while listeners are added or removed from
     * other threads.
     */
    private Set<BluetoothEventsListener> listeners = new CopyOnWriteArraySet<>();
    private Context context;
    private HeadsetProfileListener profileListener;
    private ControlThread controlThread;

    /**
     * Starts the headset lookup at once, so serviceSemaphore may still be held when the
     * constructor returns.
     */
    public BluetoothManager(Context ctx, AudioManager audioManager) {
        this.audioManager = audioManager;
        this.context = ctx;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        initHeadset();
    }

    public void addListener(BluetoothEventsListener listener) {
        listeners.add(listener);
    }

    public void removeListener(BluetoothEventsListener listener) {
        listeners.remove(listener);
    }

    /**
     * The order matters: the listener set is swapped first, so the disconnect notice from
     * resetHeadset reaches no one; audioManager is nulled only after resetHeadset, so its SCO stop
     * still runs; finally both permits are freed so a blocked waitForServiceConnection returns.
     */
    public void release() {
        context = null;
        listeners = new CopyOnWriteArraySet<BluetoothEventsListener>();
        resetHeadset();
        stopControlThread();

        audioManager = null;
        releaseServiceSemaphore();
        AppLogger.logDebug(logTag, "[bluetoothDevice-semaphore] releaseManager release serviceSemaphore");

        releaseRouteSemaphore();
        AppLogger.logDebug(logTag, "[bluetoothDevice-semaphore] releaseManager release routeSemaphore");
    }

    private void releaseRouteSemaphore() {
        // Releases only when the permit is taken, so the many release paths can never raise the
        // count above one.
        if (routeSemaphore.availablePermits() == 0) {
            routeSemaphore.release();
            AppLogger.logDebug(logTag, "[bluetoothDevice-semaphore] releaseRouteSemaphore");
        }
    }

    private void releaseServiceSemaphore() {
        if (serviceSemaphore.availablePermits() == 0) {
            serviceSemaphore.release();
            AppLogger.logDebug(logTag, "[bluetoothDevice-semaphore] releaseServiceSemaphore");
        }
    }

    @Override
    public void onBluetoothHeadsetConnected() {
        AppLogger.logDebug(logTag, "[bluetoothDevice] onBluetoothHeadsetConnected");
        // Duplicate connect broadcasts are ignored; otherwise a new profile proxy is requested to
        // find the connected device.
        if (headsetConnected) {
            AppLogger.logDebug(logTag, "[bluetoothDevice] already connected");
            return;
        }
        initHeadset();
    }

    @Override
    public void onBluetoothHeadsetDisconnected() {
        AppLogger.logDebug(logTag, "[bluetoothDevice] onBluetoothHeadsetDisconnected");
        // Only a headset known to be connected is reset, so repeated or spurious disconnect events
        // do nothing.
        if (!headsetConnected) {
            AppLogger.logDebug(logTag, "[bluetoothDevice] already disconnected");
            return;
        }
        resetHeadset();
    }

    @Override
    public void onBluetoothCallButtonPressed() {
        // Button events are forwarded unchanged to every registered listener.
        for (BluetoothEventsListener uiListener : listeners) {
            uiListener.onBluetoothCallButtonPressed();
        }
    }

    @Override
    public void onBluetoothCallButtonLongPressed() {
        for (BluetoothEventsListener uiListener : listeners) {
            uiListener.onBluetoothCallButtonLongPressed();
        }
    }

    /**
     * Blocks until no headset lookup or route change holds the service permit, then keeps it until
     * releaseServiceForRingtone, so no routing can start meanwhile.
     */
    public void acquireServiceForRingtone() {
        try {
            AppLogger.logDebug(logTag, "[bluetoothDevice-semaphore] notifyBluetoothRingtoneStarted get serviceSemaphore");
            serviceSemaphore.acquire();
        } catch (InterruptedException e) {}
    }

    public void releaseServiceForRingtone() {
        releaseServiceSemaphore();
        AppLogger.logDebug(logTag, "[bluetoothDevice-semaphore] notifyBluetoothRingtoneStopped release serviceSemaphore");
    }

    public boolean isAudioThroughBluetooth() {
        AppLogger.logDebug(logTag, "[bluetoothDevice] isAudioThroughBluetooth " + (audioRouteState == AudioManager.SCO_AUDIO_STATE_CONNECTED));
        return audioRouteState == AudioManager.SCO_AUDIO_STATE_CONNECTED;
    }

    public boolean isBluetoothDeviceAvailable() {
        AppLogger.logDebug(logTag, "[bluetoothDevice] isBluetoothDeviceAvailable " + headsetConnected);
        return headsetConnected;
    }

    /**
     * True while a connect (CONNECTING) or a local disconnect (SCO_AUDIO_STATE_DISCONNECTING) is
     * pending; ControlThread checks it before forcing a reset.
     */
    public boolean isWaitingForAudioRouteChange() {
        boolean waiting = audioRouteState == AudioManager.SCO_AUDIO_STATE_CONNECTING ||
                audioRouteState == SCO_AUDIO_STATE_DISCONNECTING;
        AppLogger.logDebug(logTag, "[bluetoothDevice] isWaitingForAudioRouteChange " + waiting);
        return waiting;
    }

    /**
     * Acts as a barrier: each permit is taken and handed straight back, so the call returns only
     * after a pending headset lookup and then a pending SCO change have finished.
     */
    public void waitForServiceConnection() {
        try {
            AppLogger.logDebug(logTag, "[bluetoothDevice-semaphore] waiteForServiceConnection get serviceSemaphore");
            serviceSemaphore.acquire();
        } catch (InterruptedException e) {}

        releaseServiceSemaphore();
        AppLogger.logDebug(logTag, "[bluetoothDevice-semaphore] waiteForServiceConnection release serviceSemaphore");

        try {
            AppLogger.logDebug(logTag, "[bluetoothDevice-semaphore] waiteForServiceConnection get routeSemaphore");
            routeSemaphore.acquire();
        } catch (InterruptedException e) {}

        releaseRouteSemaphore();
        AppLogger.logDebug(logTag, "[bluetoothDevice-semaphore] waiteForServiceConnection release routeSemaphore");
    }

    public void stopBluetoothRouting() {
        // Cleared first so a later onMobileCallEnded does not bring audio back to the headset.
        bluetoothRequested = false;
        routeAudioToPhone();
    }

    private void routeAudioToPhone() {
        try {
            AppLogger.logDebug(logTag, "[bluetoothDevice-semaphore] routeAudioToDevice get serviceSemaphore");
            serviceSemaphore.acquire();
        } catch (InterruptedException e) {}
        AppLogger.logDebug(logTag, "[bluetoothDevice] routeAudioToDevice");
        // Only a connected route is torn down; in any other state the call just takes and returns
        // the service permit.
        if (audioRouteState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
            AppLogger.logDebug(logTag, "[bluetoothDevice] routeAudioToDevice in if");
            try {
                AppLogger.logDebug(logTag, "[bluetoothDevice-semaphore] routeAudioToBluetooth get routeSemaphore");
                // This permit comes back when the SCO disconnect reaches onAudioStateChanged or
                // when ControlThread times out.
                routeSemaphore.acquire();
            } catch (InterruptedException e) {}
            audioRouteState = SCO_AUDIO_STATE_DISCONNECTING;
            if(audioManager != null) {
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
            }
            // Watchdog: if no disconnect arrives within 15 s, ControlThread reports one itself.
            startControlThread();
        }
        releaseServiceSemaphore();
        AppLogger.logDebug(logTag, "[bluetoothDevice-semaphore] routeAudioToBluetooth release serviceSemaphore");
    }

    /**
     * Marks bluetooth routing as requested. If the headset is already connected, this
     * will route audio to Bluetooth.
     */
    public void startBluetoothRouting() {
        bluetoothRequested = true;
        routeAudioToBluetooth();
    }

    /**
     * The headset connection itself is checked in
     * {@link HeadsetProfileListener#onServiceConnected(int, android.bluetooth.BluetoothProfile)}
     */
    private void routeAudioToBluetooth() {
        try {
            AppLogger.logDebug(logTag, "[bluetoothDevice-semaphore] routeAudioToBluetooth get serviceSemaphore");
            serviceSemaphore.acquire();
        } catch (InterruptedException e) {}
        routeAudioToBluetoothIfReady();
        releaseServiceSemaphore();
        AppLogger.logDebug(logTag, "[bluetoothDevice-semaphore] routeAudioToBluetooth release serviceSemaphore");
    }

    /**
     * Callers must already hold serviceSemaphore; this method does not take it, which lets the
     * delayed thread in onServiceConnected run under the permit taken by initHeadset.
     */
    private void routeAudioToBluetoothIfReady() {
        AppLogger.logDebug(logTag, "[bluetoothDevice] routeAudioToBluetooth isBluetoothScoConnected: " + headsetConnected
                + " isBluetoothScoAvailableOffCall: " + (audioManager != null && audioManager.isBluetoothScoAvailableOffCall()) + " state: " + audioRouteState);
        // The DISCONNECTED check makes repeated requests no-ops while a connect is pending or
        // done; for example a second startBluetoothRouting during CONNECTING (2) changes nothing.
        if (headsetConnected && audioManager != null && audioManager.isBluetoothScoAvailableOffCall()
                && audioRouteState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
            AppLogger.logDebug(logTag, "[bluetoothDevice] routeAudioToBluetooth in if");
            try {
                AppLogger.logDebug(logTag, "[bluetoothDevice-semaphore] routeAudioToBluetooth get routeSemaphore");
                // Held until onAudioStateChanged sees CONNECTED, DISCONNECTED or ERROR, or the
                // watchdog fires after 15 s.
                routeSemaphore.acquire();
            } catch (InterruptedException e) {}
            audioRouteState = AudioManager.SCO_AUDIO_STATE_CONNECTING;
            if(audioManager != null) {
                // SCO is switched on in AudioManager before the link is started; the result
                // arrives later through onAudioStateChanged.
                audioManager.setBluetoothScoOn(true);
                audioManager.startBluetoothSco();
            }
            startControlThread();
        }
    }

    /**
     * Check if bluetooth is enabled and get profile proxy for Bluetooth Headset
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initHeadset() {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            AppLogger.logDebug(logTag, "[bluetoothDevice] initHeadset");
            try {
                AppLogger.logDebug(logTag, "[bluetoothDevice-semaphore] initHeadset get serviceSemaphore");
                // The permit stays held across the asynchronous proxy request and is returned by
                // the profile callbacks, the connection timeout, or the failure branch below.
                serviceSemaphore.acquire();
            } catch (InterruptedException e) {}

            // A fresh listener per request gives each timeout thread its own connected flag.
            profileListener = this.new HeadsetProfileListener();
            if (bluetoothAdapter.getProfileProxy(this.context, profileListener, BluetoothProfile.HEADSET)) {
                // If no callback arrives within 3 s, the timeout thread reports a disconnect and
                // frees the permit.
                profileListener.checkConnectionTimeout();
            } else {
                onBluetoothHeadsetDisconnected();
                releaseServiceSemaphore();
                AppLogger.logDebug(logTag, "[bluetoothDevice-semaphore] initHeadset release serviceSemaphore - getProfileProxy error");
            }
        } else {
            // With no adapter or Bluetooth off, this resets state only if a headset was marked
            // connected before.
            onBluetoothHeadsetDisconnected();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void resetHeadset() {
        AppLogger.logDebug(logTag, "[bluetoothDevice] resetHeadset");

        // Marking the current listener as answered stops its pending timeout from firing a second
        // disconnect and release.
        if (profileListener != null) {
            profileListener.markConnected();
        }

        headsetConnected = false;
        if (bluetoothAdapter != null) {
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
        }
        headset = null;

        // Both permits are freed before routeAudioToPhone, which acquires them, so it cannot block
        // on a lookup or SCO change that will now never finish.
        releaseServiceSemaphore();
        releaseRouteSemaphore();

        routeAudioToPhone();
        // Forced to disconnected even though routeAudioToPhone may have just set DISCONNECTING:
        // the headset is gone, no SCO broadcast is awaited, the watchdog's
        // isWaitingForAudioRouteChange check then fails, and the route permit is freed again.
        audioRouteState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
        releaseRouteSemaphore();

        for (BluetoothEventsListener uiListener : listeners) {
            uiListener.onBluetoothHeadsetDisconnected();
        }
    }

    public void onMobileCallEnded() {
        AppLogger.logDebug(logTag, "[bluetoothDevice] mobileCallEnded");
        if (bluetoothRequested) {
            AppLogger.logDebug(logTag, "[bluetoothDevice] mobileCallEnded in if");
            // Forcing DISCONNECTED lets the state check in routeAudioToBluetoothIfReady pass even
            // when the last recorded state was CONNECTED, so SCO is started again.
            audioRouteState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
            routeAudioToBluetooth();
        }
    }

    /**
     * This is broadcast callback
     */
    @Override
    public synchronized void onAudioStateChanged(final int newState) {
        AppLogger.logDebug(logTag, "[bluetoothDevice] onAudioStateChanged systemState " + newState + " our state " + audioRouteState);

        boolean isConnected = newState == AudioManager.SCO_AUDIO_STATE_CONNECTED;
        boolean isDisconnected = newState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED ||
                newState == AudioManager.SCO_AUDIO_STATE_ERROR;

        // The raw value is stored first, so a state such as CONNECTING (2) is kept as-is and
        // leaves the route permit held.
        audioRouteState = newState;

        // CONNECTED cancels the watchdog and frees the route permit; listeners receive the system
        // value unchanged.
        if (isConnected) {
            stopControlThread();
            audioRouteState = AudioManager.SCO_AUDIO_STATE_CONNECTED;
            for (BluetoothEventsListener uiListener : listeners) {
                uiListener.onAudioStateChanged(newState);
            }
            releaseRouteSemaphore();
            AppLogger.logDebug(logTag, "[bluetoothDevice-semaphore] onAudioStateChanged release routeSemaphore");
        } else if (isDisconnected) {
            stopControlThread();

            // ERROR (-1) is stored as DISCONNECTED (0), while listeners still receive -1.
            audioRouteState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
            for (BluetoothEventsListener uiListener : listeners) {
                uiListener.onAudioStateChanged(newState);
            }
            releaseRouteSemaphore();
            AppLogger.logDebug(logTag, "[bluetoothDevice-semaphore] onAudioStateChanged release routeSemaphore");
        }

        AppLogger.logDebug(logTag, "[bluetoothDevice] onAudioStateChanged isUsingBluetoothAudioRoute: " +
                (audioRouteState == AudioManager.SCO_AUDIO_STATE_CONNECTED));
    }

    private void startControlThread() {
        // Any earlier watchdog is cancelled so only the newest route change can time out.
        stopControlThread();
        controlThread = this.new ControlThread();
        controlThread.start();
    }

    private void stopControlThread() {
        if (controlThread != null) {
            controlThread.cancel();
        }
    }

    /**
     * Receives the asynchronous headset profile proxy and decides whether a usable headset is
     * connected; every callback path returns the service permit taken in initHeadset.
     */
    private class HeadsetProfileListener implements BluetoothProfile.ServiceListener {
        boolean connected = false;

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onServiceConnected(int profile, final BluetoothProfile proxy) {
            // Set on any callback so the timeout thread knows the service answered.
            connected = true;
            boolean hasConnectedHeadset = false;
            if (profile == BluetoothProfile.HEADSET) {
                headset = (BluetoothHeadset) proxy;
                List<BluetoothDevice> devices = proxy.getConnectedDevices();

                // Without audioManager no headset is accepted; otherwise the first device in
                // STATE_CONNECTED counts.
                if (audioManager != null) {
                    if (!devices.isEmpty()) {
                        BluetoothDevice device = null;
                        for (BluetoothDevice tdevice : devices) {
                            int deviceConnectionState = proxy.getConnectionState(tdevice);
                            AppLogger.logDebug(logTag,
                                    "[bluetoothDevice] initHeadset: has device: " + tdevice.getName() + " deviceConnectionState " + deviceConnectionState);
                            if (deviceConnectionState == BluetoothProfile.STATE_CONNECTED) {
                                device = tdevice;
                                break;
                            }
                        }
                        hasConnectedHeadset = device != null;
                    }
                }
            }

            if (hasConnectedHeadset) {
                AppLogger.logDebug(logTag, "[bluetoothDevice] initHeadset: has headset");
                headsetConnected = true;
                // Finding a headset opts into Bluetooth routing, so onMobileCallEnded will restore
                // it later.
                bluetoothRequested = true;
                for (BluetoothEventsListener uiListener : listeners) {
                    uiListener.onBluetoothHeadsetConnected();
                }

                // Routing waits 500 ms on a separate thread and runs while the init permit is
                // still held, which is why it calls routeAudioToBluetoothIfReady rather than
                // routeAudioToBluetooth, whose acquire would block on that permit.
                new Thread() {
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {}
                        routeAudioToBluetoothIfReady();
                        releaseServiceSemaphore();
                        AppLogger.logDebug(logTag, "[bluetoothDevice-semaphore] initHeadset release serviceSemaphore");
                    }
                }.start();
            } else {
                AppLogger.logDebug(logTag, "[bluetoothDevice] initHeadset: has no headset");
                // With no connected device, state is reset only if it was connected before, then
                // the init permit is returned.
                onBluetoothHeadsetDisconnected();
                releaseServiceSemaphore();
                AppLogger.logDebug(logTag, "[bluetoothDevice-semaphore] initHeadset release serviceSemaphore");
            }
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onServiceDisconnected(int profile) {
            // Also marks the listener answered so the timeout thread stays quiet.
            connected = true;
            onBluetoothHeadsetDisconnected();
            releaseServiceSemaphore();
            AppLogger.logDebug(logTag, "[bluetoothDevice-semaphore] initHeadset release serviceSemaphore");
        }

        private void checkConnectionTimeout() {
            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(TIMEOUT_TO_ESTABLISH_BT_CONNECTION);
                    } catch (InterruptedException e) {}
                    // Runs only if neither a callback nor resetHeadset marked this listener within
                    // 3000 ms.
                    if (!connected) {
                        onBluetoothHeadsetDisconnected();
                        releaseServiceSemaphore();
                    }
                }
            }.start();
        }

        private void markConnected() {
            connected = true;
        }
    }

    /**
     * Watchdog for one SCO change: sleeps 15 s and, unless cancelled or the change already
     * finished, stops a pending connect and reports DISCONNECTED through onAudioStateChanged,
     * which frees the route permit and notifies listeners.
     */
    private class ControlThread extends Thread {
        private boolean cancelled;

        public void cancel() {
            cancelled = true;
        }

        public void run() {
            try {
                Thread.sleep(TIMEOUT_TO_ESTABLISH_AUDIO_ROUTE);
            } catch (InterruptedException e) {}
            if (!cancelled && isWaitingForAudioRouteChange()) {
                AppLogger.logDebug(logTag, "[bluetoothDevice] ControlThread isNotCanceled");
                // Only a pending connect needs SCO stopped here; a pending disconnect already
                // stopped it in routeAudioToPhone.
                if (audioRouteState == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
                	if(audioManager != null) {
	                    audioManager.stopBluetoothSco();
	                    audioManager.setBluetoothScoOn(false);
                	}
                }
                onAudioStateChanged(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
            }
        }
    }
}
