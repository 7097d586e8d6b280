package org.belrito.iris.callback;

import com.belrito.android.xsilibrary.contact.ContactCallback;
import com.belrito.android.xsilibrary.contact.Contact;

import java.util.ArrayList;

/**
 * The callback invoked when a search is completed successfully.
 */
public interface CallLogListCallback extends ContactCallback {
	/**
	 * Called when matching list of contacts are found.
	 * 
	 * @param contacts
	 *            list of contacts retrieved.
	 * @param searchText
	 *            the text searched for.
	 */
	public void onCallLogsFound(ArrayList<Contact> contacts, String searchText);
}
