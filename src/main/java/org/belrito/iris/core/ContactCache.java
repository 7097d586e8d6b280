/*
 * Resolves phone numbers to device contacts through the Android contacts provider and caches each
 * result in a shared map keyed by the number string. resolveContact checks the cache first. On a
 * miss it queries PhoneLookup and stores whatever it found, including a miss with a null name and
 * id. That way each number is queried once until refreshAll empties the map and resolves the
 * earlier numbers again on a background thread. getEntry, addEntry and the clearing step in
 * refreshAll lock the instance. loadPhoneNumbers is separate: it copies a contact's mobile, home
 * and work numbers from the Phone table into a PhoneNumbers object.
 */
package org.belrito.iris.core;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import com.belrito.android.common.util.DeviceUtils;
import org.belrito.iris.datamodel.PhoneNumbers;
import org.belrito.iris.util.IrisUtils;

public class ContactCache {

    /**
     * Fields are set only by addEntry. A null contactId marks a number that matched no contact,
     * and photo is never set by resolveContact.
     */
    public static class CacheEntry {
        private String name = null;
        private Long contactId = null;
        private Bitmap photo = null;
        private String photoUri = null;

        public String getName() {
            return name;
        }

        public Long getContactId() {
            return contactId;
        }

        public Bitmap getPhoto() {
            return photo;
        }

        public String getPhotoUri() {
            return photoUri;
        }
    }

    private static ContactCache instance = null;
    /**
     * Maps the number string given to addEntry or resolveContact to its entry, including entries
     * for numbers that matched no contact.
     */
    public HashMap<String, CacheEntry> entries = null;

    private ContactCache(){
        entries = new HashMap<String, CacheEntry>();
    }

    public static ContactCache getInstance() {
        if (instance == null) {
            instance = new ContactCache();
        }
        return instance;
    }
    
    /**
     * A null number returns null without touching the map. Null here means "never resolved", which
     * is different from a cached entry whose contactId is null.
     */
    public synchronized CacheEntry getEntry(String tnE164) {
        return (tnE164 != null && entries != null) ? entries.get(tnE164) : null;
    }

    /**
     * Reads every Phone row for the contact id from info.getId(). Mobile, home and work numbers go
     * to the matching setter. When a contact has several numbers of one type, the last row
     * returned wins; rows of other types are ignored.
     */
    public void loadPhoneNumbers(PhoneNumbers info) {
        ContentResolver cr = IrisUtils.getContext().getContentResolver();
        Cursor pCur = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = ?",
                new String[] {
                    info.getId()
                }, null);
        if (pCur != null) {
            while (pCur.moveToNext()) {
                int typeIdx = pCur.getColumnIndex(Phone.TYPE);
                if (typeIdx != -1) {
                    String typeValue = pCur.getString(typeIdx);
                    // The type column is read as text and parsed, falling back to 0 when it is not
                    // a number. 0 matches none of the cases below, so such a row is skipped.
                    int phonetype = IrisUtils.parseInt(typeValue, 0);
                    int idx = pCur.getColumnIndex(Phone.NUMBER);
                    String phonenum = null;
                    if (idx != -1) {
                        phonenum = pCur.getString(idx);
                        // Only numbers made up entirely of digits, parentheses, dashes, dots and
                        // whitespace are reduced to digits. For example "(555) 123-4567" becomes
                        // "5551234567", while a number containing "+" or letters is kept as typed.
                        if (phonenum != null && phonenum.matches("[0-9\\(\\)\\-\\.\\s]+")) {
                            phonenum = phonenum.replaceAll("[\\(\\)\\-\\.\\s]+", "");
                        }
                    }
                    // When the number column is missing, phonenum stays null and the setter for
                    // that type still receives null.
                    switch (phonetype) {
                        case Phone.TYPE_MOBILE:
                            info.setMobile(phonenum);
                            break;
                        case Phone.TYPE_HOME:
                            info.setHome(phonenum);
                            break;
                        case Phone.TYPE_WORK:
                            info.setWork(phonenum);
                            break;
                    }
                }
            }
            pCur.close();
        }
    }

    /**
     * Stores nothing and returns false for a null number; otherwise overwrites any existing entry
     * and returns true. The photo URI is kept as its string form, or null.
     */
    public synchronized boolean addEntry(String tnE164, String name, Long id, Bitmap bm, Uri photoUri) {
        boolean rlt = false;
        if (tnE164 != null) {
            CacheEntry temp = new CacheEntry();
            temp.name = name;
            temp.contactId = id;
            temp.photo = bm;
            if (photoUri != null) {
                temp.photoUri = photoUri.toString();
            }
            entries.put(tnE164, temp);
            rlt = true;
        }
        return rlt;
    }

    /**
     * Returns null without touching the cache when contacts cannot be accessed. A cached entry is
     * returned as it is. Otherwise the number is queried once and an entry is added even on a
     * miss, so later calls return the cached miss instead of querying again. A null number stores
     * nothing and returns null.
     */
    public CacheEntry resolveContact(String _tn) {
        boolean bFoundInNative = false;
        String tnE164 = null;
        String nameFromNative = null;
        Bitmap bitmap = null;
        Long contactid = null;
        CacheEntry cacheEntry = null;
        if (!DeviceUtils.canAccessContacts()) {
            return cacheEntry;
        }

        // Look up tnE164 in the cache first
        tnE164 = _tn;
        cacheEntry = getEntry(tnE164);
        if (cacheEntry != null) {
            if (cacheEntry.contactId != null) {
                nameFromNative = cacheEntry.name;
                bitmap = cacheEntry.photo;
                contactid = cacheEntry.contactId;
                bFoundInNative = true;              
            }
        } else {
            Uri phoneUri = null;
            Uri photoUri = null;
            ContentResolver cr = IrisUtils.getContext().getContentResolver();
            Cursor contact = null;
            // A null or empty number builds no URI, so no query runs and a miss is recorded. For
            // "" that is an all-null entry under the key "".
            if (tnE164 != null && tnE164.length() > 0) {
                phoneUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(tnE164));
            }
            // resolve phone number to a contact
            if (cr != null && phoneUri != null) {
                contact = cr.query(phoneUri, new String[] {
                        Phone._ID, Phone.DISPLAY_NAME
                }, null, null, null);
            }
            // Received phone number resolves to a contact
            if (contact != null && contact.moveToFirst()) {
                // get id
                contactid = contact.getLong(contact.getColumnIndex(PhoneLookup._ID));
                // This URI points to the contact itself under Contacts.CONTENT_URI. No photo
                // bitmap is loaded, so the bitmap stays null.
                photoUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactid);
                
                // get contact name
                nameFromNative = contact.getString(contact.getColumnIndex(PhoneLookup.DISPLAY_NAME));
                bFoundInNative = true;
            }
            if (contact != null) {
                contact.close();
            }
            // Records a hit or a miss. On a miss the name, id and photo URI are all null.
            addEntry(tnE164, nameFromNative, contactid, bitmap, photoUri);
            cacheEntry = getEntry(tnE164);
        }
        return cacheEntry;
    }

    /**
     * The keys are copied and the map emptied while holding the lock. Each key is then resolved
     * outside the lock, so contact queries do not hold it. Until a key is re-resolved, getEntry
     * returns null for it, and resolveContact queries the provider again.
     */
    public void refreshAll() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Set<String> keys = new HashSet<String>();
                synchronized (ContactCache.this) {
                    if (entries != null && entries.size() > 0) {
                        // copy the keys, the key set is a view that clear() empties
                        keys.addAll(entries.keySet());
                        entries.clear(); // clear existing entries.
                    }
                }
                for (String key : keys) {
                    resolveContact(key);
                }
            }
        }).start();
    }
}
