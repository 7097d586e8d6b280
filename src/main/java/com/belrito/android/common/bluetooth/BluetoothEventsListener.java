/*
 * Callbacks for headset connect and disconnect, call-button presses and SCO audio-state changes,
 * passed from the receiver to the manager and on to its listeners.
 */
package com.belrito.android.common.bluetooth;

public interface BluetoothEventsListener {
    void onBluetoothHeadsetConnected();
    void onBluetoothHeadsetDisconnected();
    void onBluetoothCallButtonPressed();
    void onBluetoothCallButtonLongPressed();
    void onAudioStateChanged(int newState);
}
