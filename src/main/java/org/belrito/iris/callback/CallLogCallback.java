package org.belrito.iris.callback;

import com.belrito.android.xsilibrary.contact.XsiContact;

import java.util.ArrayList;

/**
 * Callback receiving added entries and list state changes.
 */
public interface CallLogCallback {
	/**
	 * Called when more entries are added.
	 */
	public void onItemsAdded(ArrayList<XsiContact> result);
	
	/**
	 * Called when the list of entries is emptied.
	 */
	public void onCleared();
	
	public void onItemAdded(XsiContact contact);
	
	/**
	 * Called after the last entry has been delivered.
	 */
	public void onFinished();
}
