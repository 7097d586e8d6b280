/*
 * Stores byte arrays as UTF-8 strings in the preference manager held by CallController, under the
 * key suffixed with an underscore and this instance's storage name.
 */
package com.belrito.android.helper;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.log.AppLogger;
import com.belrito.voipclient.IExternalStorage;

public class PreferenceExternalStorage implements IExternalStorage {

    private String storageName;

    public PreferenceExternalStorage(String storageName) {
        this.storageName = storageName;
    }

    @Override
    public boolean storeData(String key, byte[] data) {
        boolean result = true;
        try {
            // For example, key "token" in storage "sip" is saved as "token_sip"; any exception
            // makes storeData return false.
            CallController.getInstance().getPreferenceManager().put(key + "_" + storageName, new String(data, "utf-8"));
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    @Override
    public byte[] restoreData(String key) {
        byte[] result = null;
        try {
            // A missing entry yields an empty array, not null; null is returned only when an
            // exception is caught.
            String value = CallController.getInstance().getPreferenceManager().get(key + "_" + storageName, "");

            result = value.getBytes("utf-8");
        } catch (Exception e) {
            AppLogger.logException("ExternalStorage", "Can't restoreData", e);
        }
        return result;
    }
}
