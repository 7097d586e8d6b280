/*
 * Parses a ring splash payload into its fields. Missing or empty entries fall back to empty
 * strings, to false for privacy, and to a localised unknown-caller label for the calling number.
 */
package com.belrito.android.common.push;

import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.helper.AppUtils;

import com.ikusicloud.SmartParrot.R;

import java.util.HashMap;

public class RingSplashNotification extends PushNotification {
	private String userName;
	private String sender;
	private String assertedIdentity;
	private boolean privacy;
	private String callingNumber;

	public RingSplashNotification() {
		super(ringSplashType);
	}

	public void loadFromData(HashMap<String, String> data) {
		userName = getStringOrDefault(data, "user", "");
		sender = getStringOrDefault(data, "sender", "");
		assertedIdentity = getStringOrDefault(data, "passertedIdentity", "");
		// Any value other than a case-insensitive "true" parses to false.
		privacy = Boolean.parseBoolean(getStringOrDefault(data, "privacy", "false"));
		callingNumber = getStringOrDefault(data, "callingNumber", "");

		// A non-empty calling number is reduced to its user part. An empty one is replaced by a
		// string read through CallController's context.
		if (TextUtils.isEmpty(callingNumber)) {
			callingNumber = CallController.getInstance().getContext().getString(R.string.call_unknown);
		} else {
			callingNumber = AppUtils.getUserPart(callingNumber);
		}

	}

}
