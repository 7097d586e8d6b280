/*
 * Parses a new-call payload into sender and asserted identity, each defaulting to an empty string.
 * It also keeps the received map itself so the whole payload can be dispatched later.
 */
package com.belrito.android.common.push;

import java.util.HashMap;

public class NewCallNotification extends PushNotification {

	// sender for app notification.
	private String sender;
	// asserted identity as sender info.
	private String assertedIdentity;
	
	private HashMap<String, String> rawData;

	public NewCallNotification() {
		super(newCallType);
	}

	public String getSender() {
		return sender;
	}
	
	public HashMap<String, String> getRawData() {
		return rawData;
	}

	public void loadFromData(HashMap<String, String> data) {
		sender = getStringOrDefault(data, "sender", "");
		assertedIdentity = getStringOrDefault(data, "passertedIdentity", "");
		rawData = data;
	}

}
