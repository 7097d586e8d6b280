package org.belrito.iris.interfaces;

/**
 * Interface for list items that specify a custom view type.
 */
public interface ChatItem {
	/**
	 * Returns the custom view type of the list item.
	 */
	public int getViewType();

	/**
	 * Returns the item's timeStamp.
	 */
	public long getTimeStamp();
}
