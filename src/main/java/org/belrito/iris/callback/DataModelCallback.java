package org.belrito.iris.callback;

import org.belrito.iris.datamodel.Notification2;

/**
 * The callback invoked when a data item is selected.
 */
public interface DataModelCallback {
	/**
	 * Called when a DataModel item is selected.
	 * 
	 * @param notification
	 *            the selected item.
	 */
	public void onItemSelected(Notification2 notification);
}
