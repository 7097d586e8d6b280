/*
 * Holds a display name, call type and number as plain strings with no checking, plus a selection
 * flag that starts false and changes only through setSelected.
 */
package org.belrito.iris.datamodel;

public class UserEntry {

	private String displayName;
	private String callType;
	private String number;
	private boolean selected;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getCallType() {
		return callType;
	}

	public void setCallType(String callType) {
		this.callType = callType;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
