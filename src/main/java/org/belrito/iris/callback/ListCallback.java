package org.belrito.iris.callback;

import java.util.List;

/**
 * Callback invoked when a list of items of a specified type becomes available.
 * 
 * @param <T>
 *            the type of object contained in the list.
 */
public interface ListCallback <T> {
	/**
	 * Called when items are loaded into the list.
	 * 
	 * @param items a list of items.
	 */
	public void onItemsLoaded(List<T> items);
}
