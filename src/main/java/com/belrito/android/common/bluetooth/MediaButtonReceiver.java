/*
 * Translates headset broadcasts into BluetoothEventsListener calls. onReceive hands each intent to
 * a new thread, where handleIntent maps vendor events, key events, SCO audio-state updates and
 * connection changes to an internal action code and handleActionCode dispatches it. Call-button
 * presses are classified two ways: key down/up pairs by the time between them, and vendor press
 * events through a delayed CallPressThread that a long press cancels. lastPressTime and
 * callPressThread carry state from one broadcast to the next.
 */
package com.belrito.android.common.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.view.KeyEvent;

import com.belrito.android.log.AppLogger;

public class MediaButtonReceiver extends BroadcastReceiver {
    private static final String logTag = AppLogger.buildCcTag(MediaButtonReceiver.class);
    /**
     * Delay before a vendor short press is reported, giving a long-press event 1200 ms to cancel
     * it.
     */
    private static final int LONG_PRESS_TIMEOUT = 1200;
    /**
     * Action codes; 1, 2, 3, 4, 7 and 8 are the values VendorSpecificEvent.toActionCode returns,
     * while 5 and 6 come only from key events.
     */
    private static final int CONNECT = 1;
    private static final int DISCONNECT = 2;
    private static final int VOLUME_UP = 3;
    private static final int VOLUME_DOWN = 4;
    private static final int CALL_PRESS = 7;
    private static final int CALL_LONG_PRESS = 8;
    private static final int CALL_DOWN = 6;
    private static final int CALL_UP = 5;
    /**
     * Press windows in milliseconds for the key up/down timing in handleActionCode.
     */
    private static final int SHORT_CALL_PRESS_MIN_TIME = 0;
    private static final int SHORT_CALL_PRESS_MAX_TIME = 2000;
    private static final int LONG_CALL_PRESS_MAX_TIME = 4000;
    private BluetoothEventsListener listener;
    private long lastPressTime;
    private CallPressThread callPressThread;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static IntentFilter createIntentFilter() {
        IntentFilter btIntentFilter = new IntentFilter();

        // An intent matches a filter only if each of its categories is listed, so vendor events
        // carrying these categories get through.
        btIntentFilter.addCategory("android.bluetooth.headset.intent.category.companyid.85");
        btIntentFilter.addCategory("android.bluetooth.headset.intent.category.companyid.63");
        btIntentFilter.addCategory("android.bluetooth.headset.intent.category.companyid.138");
        btIntentFilter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
        btIntentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);

        btIntentFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
        btIntentFilter.addAction(Intent.ACTION_CALL_BUTTON);
        btIntentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        return btIntentFilter;
    }

    public MediaButtonReceiver(BluetoothEventsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        String intentAction = intent.getAction();
        // Media button broadcasts are ordered; aborting stops lower-priority receivers from also
        // handling the key.
        if ((Intent.ACTION_MEDIA_BUTTON.equals(intentAction) || Intent.EXTRA_KEY_EVENT.equals(intentAction))
                && intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT) != null) {
            abortBroadcast();
        }
        // Work moves off the receiver callback, so listener calls run on a new thread per
        // broadcast, not the main thread.
        new Thread() {
            public void run() {
                handleIntent(intent);
            }
        }.start();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void handleIntent(Intent intent) {
        String intentAction = intent.getAction();

        int actionCode = -1;

        AppLogger.logDebug(logTag, "[bluetoothDevice] intentAction " + intentAction);

        if (BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equals(intentAction)) {
            VendorSpecificEvent message = null;
            try {
                // A missing extra or malformed args throws here; message stays null and the intent
                // falls through to the checks below, ending as unhandled code -1.
                message = new VendorSpecificEvent((Object[]) intent.getExtras().get(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS));
            } catch (Exception e) {
            }
            if (message != null) {
                actionCode = message.toActionCode();
                handleActionCode(actionCode);
                return;
            }
        }

        if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction) || Intent.EXTRA_KEY_EVENT.equals(intentAction)) {
            KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            AppLogger.logDebug(logTag, "[bluetoothDevice] ACTION_MEDIA_BUTTON or  EXTRA_KEY_EVENT" + key);
            if (key != null) {
                int action = key.getAction();
                int keyCode = key.getKeyCode();
                // Only call, hook and play keys count, all as the call button; other keys and
                // actions are dropped.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_CALL:
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        if (action == KeyEvent.ACTION_DOWN) {
                            actionCode = CALL_DOWN;
                            handleActionCode(actionCode);
                        } else if (action == KeyEvent.ACTION_UP) {
                            actionCode = CALL_UP;
                            handleActionCode(actionCode);
                        }
                        break;
                }
            }
            return;
        }

        if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intentAction)) {
            // A missing state extra yields -1 and is ignored.
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,
                    -1);
            if (state != -1) {
                notifyAudioState(state);
            }
            return;
        }

        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intentAction)) {
            actionCode = CONNECT;
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intentAction)) {
            actionCode = DISCONNECT;
        } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intentAction)) {
            int currentConnState = intent.getIntExtra(
                    BluetoothHeadset.EXTRA_STATE, -1);
            // Intermediate states such as connecting leave the code at -1, which handleActionCode
            // only logs.
            if (currentConnState == BluetoothHeadset.STATE_CONNECTED) {
                actionCode = CONNECT;
            } else if (currentConnState == BluetoothHeadset.STATE_DISCONNECTED) {
                actionCode = DISCONNECT;
            }
        }
        handleActionCode(actionCode);
    }

    private void handleActionCode(int actionCode) {
        switch (actionCode) {
            case CONNECT:
                AppLogger.logDebug(logTag, "[bluetoothDevice] ACTION_HEADSET_CONNECTED");
                listener.onBluetoothHeadsetConnected();
                break;
            case DISCONNECT:
                AppLogger.logDebug(logTag, "[bluetoothDevice] ACTION_HEADSET_DISCONNECTED");
                listener.onBluetoothHeadsetDisconnected();
                break;
            case VOLUME_UP:
                AppLogger.logDebug(logTag, "[bluetoothDevice] ACTION_BUTTON_VOLUME_UP");
                break;
            case VOLUME_DOWN:
                AppLogger.logDebug(logTag, "[bluetoothDevice] ACTION_BUTTON_VOLUME_DOWN");
                break;
            case CALL_UP:
                AppLogger.logDebug(logTag, "[bluetoothDevice] ACTION_BUTTON_CALL_UP");
                // Measured from the last CALL_DOWN: 800 ms gives a short press, 2500 ms a long
                // press, 4500 ms nothing. An interval of 0 fails the first test and counts as
                // long. With no earlier down, lastPressTime is 0, the interval is the full epoch
                // time and nothing fires.
                long interval = System.currentTimeMillis() - lastPressTime;
                if (interval > SHORT_CALL_PRESS_MIN_TIME && interval < SHORT_CALL_PRESS_MAX_TIME) {
                    listener.onBluetoothCallButtonPressed();
                } else if (interval < LONG_CALL_PRESS_MAX_TIME) {
                    listener.onBluetoothCallButtonLongPressed();
                }
                break;
            case CALL_DOWN:
                AppLogger.logDebug(logTag, "[bluetoothDevice] ACTION_BUTTON_CALL_DOWN");
                lastPressTime = System.currentTimeMillis();
                break;
            case CALL_PRESS:
                AppLogger.logDebug(logTag, "[bluetoothDevice] ACTION_BUTTON_CALL_PRESS");
                // Each new press cancels a pending one, so two presses within 1200 ms yield one
                // short-press callback.
                startCallPressThread();
                break;
            case CALL_LONG_PRESS:
                AppLogger.logDebug(logTag, "[bluetoothDevice] ACTION_BUTTON_CALL_LONG_PRESS");
                // Cancelling the pending short press makes the long press the only event reported.
                cancelCallPressThread();
                listener.onBluetoothCallButtonLongPressed();
                break;
            default:
                AppLogger.logDebug(logTag, "[bluetoothDevice] Headset event not handled:" + actionCode);
        }
    }

    private void notifyAudioState(int state) {
        listener.onAudioStateChanged(state);
    }

    private void startCallPressThread() {
        cancelCallPressThread();
        callPressThread = new CallPressThread();
        callPressThread.start();
    }

    private void cancelCallPressThread() {
        if (callPressThread != null) {
            callPressThread.cancel();
        }
    }

    /**
     * Reports a short press after LONG_PRESS_TIMEOUT unless a long press or a newer press cancels
     * it first.
     */
    private class CallPressThread extends Thread {
        private boolean cancelled;

        public void cancel() {
            cancelled = true;
        }

        public void run() {
            try {
                Thread.sleep(LONG_PRESS_TIMEOUT);
            } catch (InterruptedException e) {}
            if (!cancelled) {
                listener.onBluetoothCallButtonPressed();
            }
        }
    }
}
