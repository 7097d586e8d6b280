package org.belrito.iris.callback;

import com.belrito.android.xsilibrary.contact.ContactSearchCallback;
import com.belrito.android.xsilibrary.contact.XsiContact;

import java.util.ArrayList;

/**
 * The callback invoked when a search is completed successfully.
 */
public interface CallLogListCallback extends ContactSearchCallback {
	/**
	 * Called when matching list of contacts are found.
	 * 
	 * @param contacts
	 *            list of contacts retrieved.
	 * @param searchText
	 *            the text searched for.
	 */
	public void onCallLogsFound(ArrayList<XsiContact> contacts, String searchText);
}
