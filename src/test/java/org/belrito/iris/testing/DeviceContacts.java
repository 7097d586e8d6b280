/*
 * Stands in for the device's contacts provider in Robolectric tests, backed by static state that
 * outlives each provider instance: install resets it and registers the class under the contacts
 * authority. query picks one of three filters from the URI path segments, then projects each
 * matching entry through the fixed column map into a MatrixCursor. insert collects a raw contact's
 * name and phone from separate data rows and turns it into an entry once both are known. nameOf
 * applies the phone-lookup match directly, and delete and update throw.
 */
package org.belrito.iris.testing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The device's contacts (the address book the Contacts app keeps; Robolectric has none): a
 * read-only com.android.contacts provider answering the phone queries the app makes — the phone
 * filter (directory search), phones of a contact (native contact profile) and phone lookup by
 * number (caller names). {@link #install} the entries a test needs. A contact the app inserts (a raw
 * contact, then its name and phone data rows, e.g. in one batch) becomes an entry too.
 */
public class DeviceContacts extends ContentProvider {
    /** A phone entry of a device contact. */
    public static class Entry {
        /**
         * contactId feeds both _id and contact_id and is what a phones query compares with its
         * first selection argument.
         */
        public final String contactId, name, number;
        public final int type;

        public Entry(String contactId, String name, String number, int type) {
            this.contactId = contactId;
            this.name = name;
            this.number = number;
            this.type = type;
        }
    }

    /**
     * Static so that install, nameOf and the provider instance Robolectric creates all see the
     * same list.
     */
    private static final List<Entry> entries = new ArrayList<>();
    /** Raw contacts the app inserted: id → {name, number, type}. */
    private static final Map<Long, String[]> inserted = new LinkedHashMap<>();

    /** Registers the provider with these entries (replacing those of an earlier test). */
    public static void install(Entry... contacts) {
        // Clearing inserted as well restarts raw contact ids at 1000 for each test.
        entries.clear();
        inserted.clear();
        entries.addAll(Arrays.asList(contacts));
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        List<Entry> rows = new ArrayList<>();
        for (Entry e : entries) {
            boolean match;
            // Phone filter, phones/filter/{query}: the lowered query must appear in the lowered
            // name, or as is in the number, so "ali" matches "Alice".
            if (path.size() == 4 && path.get(1).equals("phones") && path.get(2).equals("filter")) {
                String q = path.get(3).toLowerCase(Locale.ROOT);
                match = e.name.toLowerCase(Locale.ROOT).contains(q) || e.number.contains(q);
            } else if (path.size() == 2 && path.get(1).equals("phones")) {
                // Phones of a contact: only the first selection argument is compared with
                // contactId, and with no arguments every entry is returned.
                match = selectionArgs == null || e.contactId.equals(selectionArgs[0]);
            } else if (path.size() == 2 && path.get(0).equals("phone_lookup")) {
                // Phone lookup compares digits only, by suffix: "+1 (555) 010-2000" becomes
                // "15550102000" and matches a lookup of "010-2000".
                match = digits(e.number).endsWith(digits(path.get(1)));
            } else {
                // Throws rather than answering with an empty cursor.
                throw new UnsupportedOperationException("device contacts: no answer for " + uri);
            }
            if (match) {
                rows.add(e);
            }
        }
        // With no projection, every key of the column map is used, in its insertion order; a
        // requested column absent from the map gets null.
        String[] columns = projection != null ? projection : columns(null).keySet().toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Entry e : rows) {
            Map<String, Object> values = columns(e);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = values.get(columns[i]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    /**
     * Passing null yields only the key set, which supplies the default projection; the photo
     * columns are null for every entry.
     */
    private static Map<String, Object> columns(Entry e) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("_id", e == null ? null : e.contactId);
        m.put("contact_id", e == null ? null : e.contactId);
        m.put("display_name", e == null ? null : e.name);
        m.put("data1", e == null ? null : e.number);
        m.put("number", e == null ? null : e.number);
        m.put("data2", e == null ? null : String.valueOf(e.type));
        m.put("type", e == null ? null : String.valueOf(e.type));
        m.put("photo_uri", null);
        m.put("photo_thumb_uri", null);
        return m;
    }

    private static String digits(String s) {
        return s.replaceAll("[^0-9]", "");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** The name of the contact with this number (as the phone lookup matches it), or null. */
    public static String nameOf(String number) {
        for (Entry e : entries) {
            if (digits(e.number).endsWith(digits(number))) {
                return e.name;
            }
        }
        return null;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        List<String> path = uri.getPathSegments();
        if (path.size() == 1 && path.get(0).equals("raw_contacts")) {
            // Raw contact ids count up from 1000 by the number already inserted, and each starts
            // with empty name, number and type slots.
            long id = 1000 + inserted.size();
            inserted.put(id, new String[3]);
            return android.content.ContentUris.withAppendedId(uri, id);
        }
        if (path.size() == 1 && path.get(0).equals("data")) {
            // A data row must name a raw contact inserted earlier, otherwise
            // IllegalArgumentException.
            long rawId = values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID);
            String[] contact = inserted.get(rawId);
            if (contact == null) {
                throw new IllegalArgumentException("no raw contact " + rawId);
            }
            String mime = values.getAsString(ContactsContract.Data.MIMETYPE);
            if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
                contact[0] = values.getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME);
            } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mime)) {
                contact[1] = values.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER);
                contact[2] = values.getAsString(ContactsContract.CommonDataKinds.Phone.TYPE);
            }
            // An entry is added on any data row after which both name and number are set; type is
            // parsed from its string and 0 when absent.
            if (contact[0] != null && contact[1] != null) {
                entries.add(new Entry(String.valueOf(rawId), contact[0], contact[1], contact[2] == null ? 0 : Integer.parseInt(contact[2])));
            }
            // The returned data id is 2000 plus the entry count and is not stored.
            return android.content.ContentUris.withAppendedId(uri, 2000 + entries.size());
        }
        throw new UnsupportedOperationException("device contacts: no insert into " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("device contacts are read-only here");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("device contacts are read-only here");
    }
}
