/*
 * Serializes access to one EncryptedPreferenceDatabase by locking on it around each open-then-put
 * or open-then-get, so calls through the same instance never interleave.
 */
package com.belrito.android.common.config;

import android.content.Context;

public class ThreadSafePreferenceStore {

    private final EncryptedPreferenceDatabase store;

    public ThreadSafePreferenceStore(Context ctx) {
        store = new EncryptedPreferenceDatabase(ctx);
    }

    public void put(String key, String value) {
        synchronized (store) {
            // open runs on every call, and after the first call it reuses the existing helper.
            store.open();
            store.put(key, value);
            store.close();
        }
    }

    public String get(String key, String defaultValue) {
        synchronized (store) {
            store.open();
            String result = store.get(key, defaultValue);
            store.close();

            return result;
        }
    }
}
