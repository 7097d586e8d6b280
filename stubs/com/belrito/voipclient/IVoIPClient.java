// Stand-in for the native VoIP engine's client interface (com.belrito.voipclient).
package com.belrito.voipclient;

import java.util.HashMap;

public interface IVoIPClient {
	boolean signIn();

	boolean signOut();

	void release();

	/** 0 signed out, 2 signed in. */
	int getConnectionState();

	boolean callsAvailable();

	void updateConfig(BSVoIPConfig config);

	String getFACNumber(String featureName);

	void setReglessInvites(int count);

	boolean handlePushNotification(HashMap<String, String> data);

	IUri createUri(String uri);

	void setLMAuthToken(String token);

	void setStartVideoCallMuted(boolean muted);

	IVoIPCall getCall(int callId);

	IVoIPCall startCallWithUri(String uri, int type);

	IVoIPConferenceCall startConferenceCallWithUris(IVoIPCall fromCall, IUri[] participants, boolean uvsBridge);

	IVoIPConferenceCall startConferenceCallWithCalls(IVoIPCall fromCall, IVoIPCall[] participants, boolean uvsBridge);

	void changeSecurityClassificationLevel(String level);

	String[] getSecurityClassificationAllowedLevels();

	String getSecurityClassificationLevel();

	void refreshRenderers();

	void setNextCallIsEcho(boolean echo);

	void setCallsOnWiFiOnly(boolean wifiOnly);

	void forceUpdateNetworkState();
}
