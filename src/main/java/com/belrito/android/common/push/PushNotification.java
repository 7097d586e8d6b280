package com.belrito.android.common.push;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * Type strings are compared against the payload "type" value; most of them are never queued by
 * PushNotificationManager.
 */
public abstract class PushNotification {
	public static String newCallType = "NewCall";
	public static String mwiType = "MWI";
	public static String ringSplashType = "RngSplsh";
	/**
	 * Payloads of this type are stored in a UccNotification, whose own type is uccType.
	 */
	public static String callUpdateType = "CallUpd";
	public static String deregType = "Dereg";
	public static String newTextType = "NewText";
	public static String msgReadType = "MsgRead";
	public static String vCardType = "vCard";
	public static String contactStoreType = "ContactStore";
	public static String selfPresenceType = "SelfPresence";
	public static String mucInviteType = "MucInvite";
	public static String gcJoinType = "GcJoin";
	public static String uccType = "UCC";

	private String type;

	public PushNotification(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	/**
	 * Get map value or default if it is empty.
	 * 
	 * @param data notification payload
	 * @param key payload key
	 * @param defaultValue value used when the entry is missing or empty
	 * @return the entry value or the default
	 */
	public String getStringOrDefault(HashMap<String, String> data, String key, String defaultValue) {
		String value = (String) data.get(key);
		// Null and "" both yield defaultValue, so "" cannot be told apart from a missing key.
		value = (TextUtils.isEmpty(value)) ? defaultValue : value;
		return value;
	}

}
