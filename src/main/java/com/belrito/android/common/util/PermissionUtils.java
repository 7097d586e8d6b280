/*
 * Reports whether the app may read the device's own phone number, checking permissions against the
 * CallController singleton's context.
 */
package com.belrito.android.common.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.belrito.android.common.calls.controller.CallController;

public class PermissionUtils {

    /** Whether the device's own number may be read (READ_PHONE_STATE, or READ_PHONE_NUMBERS from API 26). */
    public static boolean canReadPhoneNumber() {
        Context context = CallController.getInstance().getContext();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // READ_PHONE_NUMBERS exists only from API 26, so on older devices a denied
        // READ_PHONE_STATE gives false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED;
    }
}
