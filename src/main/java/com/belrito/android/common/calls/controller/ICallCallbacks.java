/*
 * Services the call module obtains from the hosting app. They include call duration and in-call or
 * no-call notifications, storing and clearing call settings and restore info, images and names for
 * call screens, conference and room data, and line ports. They also include push tokens, message
 * counts, forced logout, and feature and security flags such as chat, FIPS, certificate policy and
 * logging.
 */
package com.belrito.android.common.calls.controller;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.xsilibrary.conference.ConferenceNumber;
import com.belrito.android.xsilibrary.core.CallSettings2;

public interface ICallCallbacks {

    void onCurrentCallDurationChanged(Call call, String callDuration);

    void notifyInCall();

    void notifyNoCall();

    void storeRestoreInfo(String userId, CallSettings2 data);

    void clearRestoreInfo();

    void storeCallSettings(CallSettings2 data);

    Bitmap getCallNotificationDisplayImage(Call call);

    void onNewCallPushNotification();

    void onForceLogout();

    void refreshChatInfoForCall(Call callData);

    void requestNumber(int callType);

    ConferenceNumber getConferenceData(String imei, String appVersion, String uid);

    ConferenceNumber getMyRoomInfoData();

    String getRoomCallName(Call callData);

    void displayImage(String hash, String name, ImageView imageView);

    void displayProfileImage(String hash, String name, ImageView imageView);

    String getShortNameOrder();

    String getNameDisplayOrder();

    String getBusinessPhoneNumber();

    String getCallPushToken();

    boolean isOldLoginProcedure();

    boolean toShowNumberOnLogin();

    String getOwnLinePort();

    int getMessageCount();

    String getScaIncomingLinePort();

    String getScaOutgoingLinePort();

    void onPNForceLogout();

    String getFormFactor();

    boolean hasFunctionChat();

    boolean isFipsEnabled();

    boolean areAllHTTPCertificatesAllowed();

    boolean areLogsDisabled();

    String getApplicationName();
}
