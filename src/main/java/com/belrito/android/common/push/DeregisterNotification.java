/*
 * Parses a deregistration payload into the user and the reason. An entry that is absent or empty
 * becomes an empty string.
 */
package com.belrito.android.common.push;

import java.util.HashMap;

public class DeregisterNotification extends PushNotification {

	private String userName;
	private String reason;

	public DeregisterNotification() {
		super(deregType);
	}

	public String getReason() {
		return reason;
	}

	public void loadFromData(HashMap<String, String> data) {
		userName = getStringOrDefault(data, "user", "");
		reason = getStringOrDefault(data, "reason", "");
	}

}
