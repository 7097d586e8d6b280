/*
 * Builds user-agent strings of the form "bc-uc - <app name> (<device description>  Android
 * Mobile)", with "Tablet" in place of "Mobile" on tablets. getUserAgent appends a random
 * nine-digit number; getUserAgentBase does not.
 */
package com.belrito.android.helper;

import android.content.Context;
import android.net.Uri;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.log.DeviceInfo;

import com.ikusicloud.SmartParrot.R;

import java.security.SecureRandom;

public class UserAgentHelper {

	public static String getUserAgent(Context context) {
		StringBuilder sb = new StringBuilder();
		sb.append("bc-uc");
		sb.append(" - ");
		sb.append(CallController.getInstance().getApplicationName());
		sb.append(" (");
		sb.append(DeviceInfo.getDeviceDescription(context));
		// Together with the leading space in the next append, this yields two spaces before
		// "Android".
		sb.append(" ");
		if (CallController.getInstance().isTablet()) {
			sb.append(" Android Tablet");
		} else {
			sb.append(" Android Mobile");
		}
		sb.append(")");
		long min = 100000000;
		long max = 999999999;
		SecureRandom random = new SecureRandom();
		// nextDouble is below 1 and the product is truncated, so the result lies between 100000000
		// and 999999998; for 0.5 it is 100000000 + 449999999 = 549999999.
		long randomNumber = min + (long) (random.nextDouble() * (max - min));

		sb.append(" ");
		sb.append(randomNumber);
		return sb.toString();
	}

    public static String getUserAgentBase(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append("bc-uc");
        sb.append(" - ");
        sb.append(CallController.getInstance().getApplicationName());
        sb.append(" (");
        sb.append(DeviceInfo.getDeviceDescription(context));
        sb.append(" ");
        if (CallController.getInstance().isTablet()) {
            sb.append(" Android Tablet");
        } else {
            sb.append(" Android Mobile");
        }
        sb.append(")");
        return sb.toString();
    }
	public static Uri getMessageUri(Context  context) {
		// Points at the raw resource by its numeric id within this app's package.
		return Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.message);
	}

}
