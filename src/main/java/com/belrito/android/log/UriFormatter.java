package com.belrito.android.log;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

public class UriFormatter {

	/**
	 * Display form of a SIP/tel address: the scheme and ";" parameters are dropped, and the
	 * "@domain" too when the user part is a phone number ("sip:+4930123;user=phone@host" gives
	 * "+4930123", "sip:anna@host" gives "anna@host"). Other text is returned as it is.
	 */
	public static String formatUri(String uri) {
		if (TextUtils.isEmpty(uri)) {
			return uri;
		}
		String address = uri.replaceFirst("^(?i)(sips?|tel):", "").replaceAll(";[^@]*", "");
		int at = address.indexOf('@');
		// at > 0 keeps an address starting with "@" whole; only a phone-number user part loses its
		// domain.
		if (at > 0 && PhoneNumberUtils.isGlobalPhoneNumber(address.substring(0, at))) {
			return address.substring(0, at);
		}
		return address;
	}
}
