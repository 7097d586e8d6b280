package com.belrito.android.common.calls.controller;

/**
 * A conference participant as listed on the call screen.
 */
public class ParticipantData {
	private final String label;
	private final String number;

	/**
	 * Both values are stored as given, with no check or formatting.
	 */
	public ParticipantData(String label, String number) {
		this.label = label;
		this.number = number;
	}

	public String getLabel() {
		return label;
	}

	public String getNumber() {
		return number;
	}
}
