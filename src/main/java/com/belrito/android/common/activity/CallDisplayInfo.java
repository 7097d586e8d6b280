package com.belrito.android.common.activity;

/**
 * A call as listed among the current calls: its id, whether it can be picked, and its name and
 * number.
 */
public class CallDisplayInfo {
	private final int callId;
	private final boolean selectable;
	private String name;
	private String number;

	public CallDisplayInfo(int callId, boolean selectable) {
		this.callId = callId;
		this.selectable = selectable;
	}

	/**
	 * Name and number stay null until this is called, and both are replaced together.
	 */
	public void setNameAndNumber(String name, String number) {
		this.name = name;
		this.number = number;
	}

	public int getCallId() {
		return callId;
	}
}
