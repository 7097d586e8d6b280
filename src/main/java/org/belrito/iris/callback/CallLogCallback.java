package org.belrito.iris.callback;

import com.belrito.android.xsilibrary.contact.Contact;

import java.util.ArrayList;

/**
 * Callback receiving added entries and list state changes.
 */
public interface CallLogCallback {
	/**
	 * Called when more entries are added.
	 */
	public void onItemsAdded(ArrayList<Contact> result);
	
	/**
	 * Called when the list of entries is emptied.
	 */
	public void onCleared();
	
	public void onItemAdded(Contact contact);
	
	/**
	 * Called after the last entry has been delivered.
	 */
	public void onFinished();
}
