/*
 * Holds a row's text and command code for ListItemAdapter. The enabled flag starts true and this
 * class offers no setter for it.
 */
package com.belrito.android.common.widget;

/**
 * Represents list item object.
 */
public class ListItem {

    private int command = -1;

    private boolean enabled = true;

    private CharSequence text;

    private int extraData = -1;

    public ListItem(CharSequence text, int command) {
	this.text = text;
	this.command = command;
    }

    public CharSequence getText() {
	return text;
    }

    public int getCommand() {
	return command;
    }

    public boolean isEnabled() {
	return enabled;
    }
}
