// Stand-in for the native VoIP engine's factory (com.belrito.voipclient). It creates the plain
// in-memory client in StandInVoIPClient; there is no SIP signalling, audio or video.
package com.belrito.voipclient;

import android.content.Context;

public class VoIPFactory {

	// the stand-in has no FIPS crypto module, so only "not required" succeeds
	public static boolean enableFIPS(boolean enable) {
		return !enable;
	}

	public static String getVersion() {
		return "stand-in";
	}

	public static void initEnvironment(Context context) {
	}

	public static IVoIPClient createVoIPClient(BSVoIPConfig config, boolean useVoIPPush, IVoIPDelegate delegate, IExternalStorage storage) {
		return new StandInVoIPClient((VoIPDelegateImpl) delegate);
	}
}
