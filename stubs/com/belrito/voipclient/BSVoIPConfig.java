// Stand-in for the native VoIP engine's configuration holder (com.belrito.voipclient).
package com.belrito.voipclient;

import com.belrito.xsicore.XsiSettings;

import java.util.regex.Pattern;

public class BSVoIPConfig {
	private static final Pattern PUSH_FOR_CALLS = Pattern.compile("<push-notifications-for-calls\\s[^>]*enabled\\s*=\\s*\"true\"");

	private final String configXml;

	public BSVoIPConfig(String configXml, String userAgent, String deviceLinePort, XsiSettings xsiSettings) {
		this.configXml = configXml;
	}

	// the config's <push-notifications-for-calls enabled="true"/> turns VoIP push on
	public boolean isVoIPPushNotificationsEnabled() {
		return configXml != null && PUSH_FOR_CALLS.matcher(configXml).find();
	}
}
