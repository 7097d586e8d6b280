/*
 * Keeps a single device contact that carries the app name, a custom-labelled phone number and a
 * photo. updatePhone is the entry point: it may delete the app's earlier raw contact under the
 * fixed account type, then calls insertContact, which does nothing when any contact already shows
 * that name. Photo bytes come from the caller's bitmap or from a PNG of the launcher icon cached
 * in a static field. Every public path returns early when DeviceUtils reports no contacts access,
 * and provider failures are only logged.
 */
package org.belrito.iris.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.belrito.android.common.util.DeviceUtils;
import com.belrito.android.log.AppLogger;
import com.ikusicloud.SmartParrot.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.belrito.iris.core.XsiSessionManager;

public class ContactHelper {

    /**
     * PNG bytes of the default launcher icon, built by the first insert that receives no bitmap
     * and reused by later ones; a caller-supplied bitmap never replaces it.
     */
    private static ByteArrayOutputStream defaultPhotoStream = null;

    /**
     * Inserts a contact named after the app with the given phone number, label and photo,
     * unless a contact with that name already exists.
     */
    private static void insertContact(XsiSessionManager sessionManager, String callType, String PhoneNo, Bitmap ico) {
        if (!DeviceUtils.canAccessContacts()) {
            return;
        }
        ContentResolver cr = IrisUtils.getContext().getContentResolver();
        String contactName = sessionManager.getAppName();
        // Scans every contact, not just this app's account, comparing display names
        // case-insensitively, so a contact named 'myapp' blocks inserting 'MyApp' even if it
        // belongs to another account.
        Cursor curCon = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        boolean isExist = false;
        if (curCon != null && curCon.getCount() > 0) {
            while (curCon.moveToNext()) {
                String name = curCon.getString(curCon.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                if (name != null && name.equalsIgnoreCase(contactName)) {
                    AppLogger.logInfo(ContactHelper.class.getSimpleName(), "The contact name: " + contactName + " already exists");
                    isExist = true;
                    break;
                }
            }
        }
        if (curCon != null) {
            curCon.close();
        }

        if (isExist) {
            return;
        }

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // This raw contact insert must stay first in the list: each later operation uses back
        // reference 0 to take the raw contact id that this operation produces.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "org.belrito.iris.contactmanager.ContactsAdder.ACCOUNT_TYPE")
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, "org.belrito.iris.contactmanager.ContactsAdder.ACCOUNT_NAME")
                .build());

        ops.add(ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contactName)
                .build());

        // TYPE_CUSTOM makes the provider use the LABEL value, here callType, as the label shown
        // for this number.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, PhoneNo)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
                .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, callType)
                .build());

        ByteArrayOutputStream os = null;
        // A caller bitmap is compressed fresh on each call; without one, the first call builds and
        // caches the default icon stream and later calls reuse it.
        if (ico != null) {
            os = new ByteArrayOutputStream();
            ico.compress(Bitmap.CompressFormat.PNG, 100, os);
        } else if (defaultPhotoStream == null) {
            os = new ByteArrayOutputStream();
            Bitmap defaultBmp = null;
            // The launcher icon is decoded from resources on either branch; if decoding returns
            // null, IrisUtils.loadBitmapFromResource is tried before compressing.
            if (sessionManager.getAppMemoryClass() <= 2131558402) {
                defaultBmp  = BitmapFactory.decodeResource(IrisUtils.getContext().getResources(), R.mipmap.ic_launcher);
            } else {
                defaultBmp = BitmapFactory.decodeResource(IrisUtils.getContext().getResources(), R.mipmap.ic_launcher);
            }
            if (defaultBmp == null) {
                defaultBmp = IrisUtils.loadBitmapFromResource(IrisUtils.getContext(), R.mipmap.ic_launcher);
            }
            defaultBmp.compress(Bitmap.CompressFormat.PNG, 100, os);
            defaultPhotoStream = os;
        } else {
            os = defaultPhotoStream;
        }

        if (os != null) {
            // IS_SUPER_PRIMARY set to 1 marks this photo as the default for the aggregated
            // contact.
            ops.add(ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, os.toByteArray()).build());
        }

        // All operations go to the provider in one applyBatch call; RemoteException and
        // OperationApplicationException are logged, and the 'Created' message below is still
        // logged after such a failure.
        try {
            cr.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (RemoteException re) {
            AppLogger.logException(ContactHelper.class.getSimpleName(), re.getMessage(), re);
        } catch (OperationApplicationException oe) {
            AppLogger.logException(ContactHelper.class.getSimpleName(), oe.getMessage(), oe);
        }
        AppLogger.logInfo(ContactHelper.class.getSimpleName(), "Created a new contact with label: " + callType + " and Phone No: " + PhoneNo);
    }

    /**
     * Replaces the app's contact with a new phone number and label. A null callType falls back to
     * the app name, which then becomes the phone label. The cursor is only checked for null: any
     * non-null result, even one with zero matching rows, leads to deleteContact before
     * insertContact runs.
     */
    public static void updatePhone(XsiSessionManager sessionManager, String callType, String PhoneNo, Bitmap profileImg) {
        if (!DeviceUtils.canAccessContacts()) {
            return;
        }
        if (callType == null) {
            callType = sessionManager.getAppName();
        }
        // Selects phone data rows with the custom type, the app name as display name and the app's
        // account type; the four values bind to the ? placeholders in order.
        String selections = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " = ? AND " +
                ContactsContract.CommonDataKinds.Phone.MIMETYPE + " = ? AND " +
                ContactsContract.CommonDataKinds.Phone.TYPE + " = ? AND " +
                ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? ";
        String[] selectionArgs = {
                sessionManager.getAppName(),
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM),
                "org.belrito.iris.contactmanager.ContactsAdder.ACCOUNT_TYPE"
        };

        ContentResolver resolver = IrisUtils.getContext().getContentResolver();
        Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, null, selections, selectionArgs, null);
        if (cursor != null) {
            deleteContact(sessionManager.getAppName());
        }

        // Runs after the delete, so the name check inside insertContact no longer finds the old
        // contact from this account.
        insertContact(sessionManager, callType, PhoneNo, profileImg);

        if (cursor != null) {
            cursor.close();
        }
        AppLogger.logInfo(ContactHelper.class.getSimpleName(), "Updated the phone number of '" + callType + "' to: " + PhoneNo);
    }

    /**
     * Deletes raw contacts under the app's account type selected by display name equal to appName,
     * using a single delete operation; errors are logged and the method returns normally.
     */
    public static void deleteContact(String appName) {
        if (!DeviceUtils.canAccessContacts()) {
            return;
        }
        ContentResolver resolver = IrisUtils.getContext().getContentResolver();
        String selections = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " = ? AND "
                + ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? ";
        String[] selectionArgs = {appName, "org.belrito.iris.contactmanager.ContactsAdder.ACCOUNT_TYPE"};
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
                .withSelection(selections, selectionArgs)
                .build());
        try {
            resolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (RemoteException re) {
            AppLogger.logException(ContactHelper.class.getSimpleName(), re.getMessage(), re);
        } catch (OperationApplicationException oe) {
            AppLogger.logException(ContactHelper.class.getSimpleName(), oe.getMessage(), oe);
        }
        AppLogger.logInfo("DialerActivity", "Deleted the contact with name '" + appName + "'");
    }
}
