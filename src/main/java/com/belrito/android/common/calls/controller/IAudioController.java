/*
 * Call audio routing contract: a caller registers its listeners with prepareForCall, switches
 * output among speaker, handset and Bluetooth, and passes the same listeners to release.
 */
package com.belrito.android.common.calls.controller;

import com.belrito.android.common.bluetooth.BluetoothEventsListener;

public interface IAudioController {

    void prepareForCall(SpeakerphoneListener speakerphoneListener, BluetoothEventsListener bluetoothEventsListener);

    void audioThroughSpeaker();

    void audioThroughHandset();

    void audioThroughBluetooth();

    boolean getSpeakerOn();

    boolean isBluetoothDeviceAvailable();

    boolean isAudioThroughBluetooth();

    void release(SpeakerphoneListener speakerphoneListener, BluetoothEventsListener bluetoothEventsListener);

    /**
     * Receives speakerphone state announcements and wired-headset connect or disconnect events.
     */
    interface SpeakerphoneListener {

        void onSpeakerPhoneSwitched(boolean switchSpeakerOn);

        void onHeadSetStateChange(boolean isConnected);
    }

}
