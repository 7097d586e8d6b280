package com.belrito.android.helper;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.webkit.URLUtil;

/**
 * Helpers for XMPP ids ("user@service/resource"), numbers and URLs.
 */
public class JidUtils {

    /** "user@service/resource" gives "user"; an id without "@" gives "". */
    public static String parseUser(String jid) {
        if (jid == null) {
            return null;
        }
        int at = jid.indexOf('@');
        // No "@" gives "" rather than null; only a null id gives null.
        return at < 0 ? "" : jid.substring(0, at);
    }

    /** "user@service/resource" gives "service"; an id without "@" gives all before "/". */
    public static String parseService(String jid) {
        if (jid == null) {
            return null;
        }
        int at = jid.indexOf('@');
        // With no "@", at is -1, so both the search and the substring start at 0: "host/res" gives
        // "host".
        int slash = jid.indexOf('/', at + 1);
        return slash < 0 ? jid.substring(at + 1) : jid.substring(at + 1, slash);
    }

    /** Same id without the resource, ignoring case. */
    public static boolean matchesJid(String jid, String other) {
        if (TextUtils.isEmpty(jid) || TextUtils.isEmpty(other)) {
            return false;
        }
        // The user part is compared ignoring case as well.
        return stripResource(jid).equalsIgnoreCase(stripResource(other));
    }

    private static String stripResource(String jid) {
        int slash = jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    /** Both non-empty and the same number once the user parts are compared without separators. */
    public static boolean isSameNumber(String number, String other) {
        if (TextUtils.isEmpty(number) || TextUtils.isEmpty(other)) {
            return false;
        }
        // Scheme and domain are dropped first, so "sip:+49 30 12@host" and "tel:+493012" are
        // compared as bare numbers.
        return PhoneNumberUtils.compare(PhoneNumberUtils.stripSeparators(AppUtils.getUserPart(number)),
                PhoneNumberUtils.stripSeparators(AppUtils.getUserPart(other)));
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isValidUrl(String url) {
        return !isBlank(url) && URLUtil.isValidUrl(url);
    }
}
