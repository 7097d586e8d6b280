/*
 * Each permission check goes through isGranted, using the context of the CallController singleton.
 * canMakeCellularCalls adds the phone-radio check from AppUtils on top of the CALL_PHONE
 * permission.
 */
package com.belrito.android.common.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.helper.AppUtils;

/**
 * Device capability and runtime permission checks, against the calling module's context.
 */
public class DeviceUtils {

    /**
     * Every listed permission must be granted: the loop stops at the first one that is not, and an
     * empty list gives true.
     */
    private static boolean isGranted(String... permissions) {
        Context context = CallController.getInstance().getContext();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean canAccessContacts() {
        return isGranted(Manifest.permission.READ_CONTACTS);
    }

    public static boolean hasAudioPermission() {
        return isGranted(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * This is the same check as hasAudioPermission, since VoIP here needs only RECORD_AUDIO.
     */
    public static boolean hasVoipPermissions() {
        return isGranted(Manifest.permission.RECORD_AUDIO);
    }

    public static boolean hasCameraAndAudioPermissions() {
        return isGranted(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Video needs both the camera and the microphone permissions.
     */
    public static boolean hasVideoPermissions() {
        return hasCameraAndAudioPermissions();
    }

    public static boolean hasCallPermissions() {
        return isGranted(Manifest.permission.CALL_PHONE);
    }

    /** A phone radio and the permission to place calls with it. */
    public static boolean canMakeCellularCalls() {
        // The radio is checked first, so on devices without one the permission check is skipped.
        return AppUtils.isPhoneCapable(CallController.getInstance().getContext()) && hasCallPermissions();
    }
}
