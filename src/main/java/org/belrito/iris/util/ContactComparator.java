package org.belrito.iris.util;

import android.text.TextUtils;

import org.belrito.iris.datamodel.db.Contact;

import java.util.Comparator;
import java.util.Locale;

/**
 * Orders contacts by first or last name as IrisUtils.sortByFirstName says, ignoring case; the
 * other name breaks ties and a contact without names sorts by its display name.
 */
public class ContactComparator implements Comparator<Contact> {

	@Override
	public int compare(Contact c1, Contact c2) {
		return sortKey(c1).compareTo(sortKey(c2));
	}

	private static String sortKey(Contact contact) {
		if (contact == null) {
			// A null contact gets the empty key and sorts first.
			return "";
		}
		String first = contact.getFirstname() == null ? "" : contact.getFirstname();
		String last = contact.getLastname() == null ? "" : contact.getLastname();
		// "Ann" and "Lee" give "Ann Lee" by first name or "Lee Ann" by last name.
		String key = IrisUtils.sortByFirstName ? first + " " + last : last + " " + first;
		// Two empty names leave only the separating space.
		if (TextUtils.isEmpty(key.trim())) {
			key = IrisUtils.getDisplayNameForDbContact(contact);
		}
		return key.trim().toLowerCase(Locale.getDefault());
	}
}
