/*
 * Narrower controller for live-meeting calls. It repeats the audio routing calls of
 * IAudioController and adds call-event and media listeners. It starts and ends a VoIP call by
 * number, with video mute, microphone mute, camera swap and SIP disconnect.
 * CallingModule.initLiveMeeting returns a CallController through this interface.
 */
package com.belrito.android.common.calls.controller;

import com.belrito.android.common.callfunctions.CallInfoSubscriber;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.TelephonyStateListener;
import com.belrito.android.common.calls.VideoViewsAspectRatioListener;

public interface ILiveMeetingCallController {
    void addNativeCallListener(TelephonyStateListener telephonyStateListener);

    void audioThroughSpeaker();

    void audioThroughHandset();

    void audioThroughBluetooth();

    boolean getSpeakerOn();

    boolean isBluetoothDeviceAvailable();

    boolean isAudioThroughBluetooth();

    void setCallEventsListener(CallEventsListener callEventsListener);

    void removeCallEventsListener(CallEventsListener callEventsListener);

    void setMediaListener(VideoViewsAspectRatioListener videoViewsAspectRatioListener);

    boolean isNativeCallInProgress();

    Call getCurrentCall();

    boolean hasNetworkConnectivity();

    void startVoIPCall(String number, String nativeCallIdentifier, String sharedToken, boolean autoAnswer);

    void endCall();

    void disconnectSip();

    void swapCamera();

    void setRejectOnNativeCallAnswered();

    void deinit();

    void muteVideo(boolean mute);

    boolean isTablet();

    void setLoggingInfo(boolean enableLogging, boolean enableLogFiles, String packageName, String sipLogName);

    void executeMute();

    /**
     * Live-meeting counterpart of configure, taking only the subscriber, activity class and server
     * address.
     */
    void configureLiveMeeting(CallInfoSubscriber callInfoSubscriber, Class<?> currentActivityRef, String opcIP);

    boolean isWaitingForAudioRouteChange();
}
