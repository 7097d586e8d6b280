/*
 * Holds one list-preference row's display text and a checked flag, which starts false and drives
 * the row's radio button in ListPreferenceAdapter.
 */
package com.belrito.android.common.activity;

/**
 * Item for listpreference.
 *
 */
public class ListPreferenceItem {
	private CharSequence text;
	private boolean checked = false;

	public ListPreferenceItem(CharSequence text) {
		this.text = text;
	}
	
	public CharSequence getText() {
		return text;
	}
	
	public boolean getChecked() {
		return checked;
	}
	
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
