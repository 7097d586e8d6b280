// Stand-in for the native VoIP engine's conference call interface (com.belrito.voipclient).
package com.belrito.voipclient;

public interface IVoIPConferenceCall extends IVoIPCall {
	void addParticipantToConferenceWithCalls(IVoIPCall[] calls);

	void addParticipantToConferenceWithUris(IUri[] uris);
}
