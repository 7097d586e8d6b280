/*
 * Main control surface the app uses for calling. It covers setting and updating server and feature
 * options, registering screen-state and communication listeners, and feeding push notifications.
 * It also covers querying and ending calls, sending DTMF, and acting on numbers picked in a
 * chooser for transfer, conference or a new voice or video call. Through it the app also reaches
 * the audio controller, the SIP connection handler, the notification manager and call settings
 * data.
 */
package com.belrito.android.common.calls.controller;

import android.app.Activity;

import com.belrito.android.common.callfunctions.CallInfoSubscriber;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.connection.SipConnectionHandler;
import com.belrito.android.common.notifications.CallNotificationManager;
import com.belrito.android.helper.CallColorProvider;
import com.belrito.android.screen.ScreenStateListener;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.CallSettings2;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;
import java.util.HashMap;

public interface ICallController {

    void addScreenstateListener(ScreenStateListener screenstateListener);

    void removeScreenstateListener(ScreenStateListener screenstateListener);

    void sendDTMF(char code);

    /**
     * configure takes the full option set plus the subscriber, XSI client and activity class;
     * updateConfiguration changes only the server address and the line and origination flags.
     */
    void configure(String opcIP, boolean isBroad, boolean isSca, boolean hasSharedLine, boolean hasPushOrigination, boolean hasBitmobile, boolean uvsZT, boolean uvsOTT, CallInfoSubscriber callInfoSubscriber, XsiClient xsiClient, Class<?> currentActivityRef);

    void setCommunicationEventsListener(CommunicationEventsListener communicationEventsListener);

    void removeCommunicationEventsListener(CommunicationEventsListener communicationEventsListener);

    boolean onNewPushNotification(HashMap<String, String> callInfo);

    boolean isNativeCallInProgress();

    void setColorProvider(CallColorProvider callColorProvider);

    Call getCurrentCall();

    boolean isSipActive();

    boolean hasBackgroundXsiCalls();

    boolean hasBackgroundCalls();

    boolean isCurrentlyCalling();

    boolean isCallParkEnabled();

    boolean isCallPullEnabled();

    boolean isAudioEnabled();

    boolean isUvsAudioEnabled();

    boolean isVideoEnabled();

    boolean isUvsVideoEnabled();

    boolean isTablet();

    CallNotificationManager getAppNotificationManager();

    void deinit();

    boolean isScreenOff();

    Call getCall(int callId);

    void endCall(int callId);

    ArrayList<Call> getAllCalls();

    int getNewMissedCallsCount();

    void refreshPushToken();

    void unregisterPushToken();

    boolean hasUCConfiguration();

    void onNumberChosenTransferDirect(Activity activity, String number);

    void onNumberChosenTransferTalkFirst(Activity activity, String number);

    void onNumberChosenConference(Activity activity, String number);

    void onNumberChosenNewVoiceCall(Activity activity, String number);

    void onNumberChosenNewVideoCall(Activity activity, String number);

    void onNumberChosen(Activity activity, String number, String name);

    /**
     * ChooserMode in this package is one implementation of the returned type.
     */
    ICallRequestMode getChooserMode();

    void notifyApplicationOnBackground();

    boolean isTestCall(String number);

    /**
     * Fetching settings can throw XsiException, while getCachedCallSettingsData declares no
     * exception.
     */
    CallSettings2 getCallSettingsData() throws XsiException;

    void updateConfiguration(String opcIP, boolean isSca, boolean hasSharedLine, boolean hasPushOrigination, boolean hasBitmobile);

    int getVMCount();

    boolean isCurrentCall(int code);

    /**
     * prepareForCall and release on the returned controller should be paired with the same
     * listeners.
     */
    IAudioController getAudioController();

    CallSettings2 getCachedCallSettingsData();

    void setLoggingInfo(boolean enabled, boolean writeToFile, String logsFolder, String sipLogName);

    SipConnectionHandler getSipConnectionManager();

    boolean isSipConnected();

    /**
     * Takes a replacement XsiClient of the kind configure also receives.
     */
    void recreateXsiManagers(XsiClient xsiClient);
}
