/*
 * Menu entry holding display text, an int command, an enabled flag and an item id, with getters
 * and no setters. Every constructor sets the command; those that omit the other values leave
 * enabled true and the id at -1.
 */
package com.belrito.android.common.activity;

/**
 * Menu item with text, command, enabled state and view id.
 *
 */
public class MenuItem2
{
	private CharSequence text;
	private int command = -1;
	private boolean enabled = true;
	/**
	 * Stays -1 unless the four-argument constructor supplies an id. OverflowMenuAdapter applies
	 * any id other than 0 as the row's view id.
	 */
	private int itemId = -1;

	public MenuItem2(CharSequence text, int command) {
		this.text = text;
		this.command = command;
	}
	
	public MenuItem2(CharSequence text, int command, boolean enabled) {
		this.text = text;
		this.command = command;
		this.enabled = enabled;
	}
	
	public MenuItem2(CharSequence text, int command, boolean enabled, int id) {
		this.text = text;
		this.command = command;
		this.enabled = enabled;
		this.itemId = id;
	}
	
	public CharSequence getText() {
		return text;
	}
	
	public int getCommand() {
		return command;
	}

	public boolean getEnabled() {
		return enabled;
	}
	
	public int getId() {
		return itemId;
	}
}
