package com.belrito.android.xsilibrary.contact;

import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;

/**
 * Interface implemented by classes that receive contacts from the XSI
 * directories.
 *
 */
public interface ContactCallback {
    /**
     * Sends a list of contacts to the implementing class
     *
     * @param contacts a list of {@link Contact} objects.
     * @param requestIdentifier an identifier of the request that loaded the
     * contacts.
     */
    void onContactsLoaded(ArrayList<Contact> contacts, String requestIdentifier);

    /**
     * Called instead of a contacts callback when a directory request fails.
     */
    void onError(XsiException error);

    /**
     * Like onContactsLoaded, but also gives the directory type and totalCount, which may count
     * more entries than the list holds.
     */
    void onContactsLoadedWithPayload(ArrayList<Contact> contacts, String loaderIdentifier, DirectoryType type, int totalCount);
}
