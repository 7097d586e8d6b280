/*
 * Parses the message-waiting user and four voice mail counts from a payload. A missing or empty
 * count reads as zero.
 */
package com.belrito.android.common.push;

import java.util.HashMap;

public class VoiceMailNotification extends PushNotification {

	private String userName;
	private int newVoiceMailCount;
	private int oldVoiceMailCount;
	private int newUrgentCount;
	private int oldUrgentCount;

	public VoiceMailNotification() {
		super(mwiType);
	}

	public int getNewVoiceMailCount() {
		return newVoiceMailCount;
	}

	public void loadFromData(HashMap<String, String> data) {
		userName = getStringOrDefault(data, "user", "");
		// Integer.parseInt throws NumberFormatException for a non-numeric value, and that
		// exception propagates out of loadFromData.
		newVoiceMailCount = Integer.parseInt(getStringOrDefault(data, "newVM", "0"));
		oldVoiceMailCount = Integer.parseInt(getStringOrDefault(data, "oldVM", "0"));
		newUrgentCount = Integer.parseInt(getStringOrDefault(data, "newUrgentVM", "0"));
		oldUrgentCount = Integer.parseInt(getStringOrDefault(data, "oldUrgentVM", "0"));
	}

}
