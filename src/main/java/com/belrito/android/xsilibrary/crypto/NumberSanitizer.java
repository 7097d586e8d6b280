package com.belrito.android.xsilibrary.crypto;

/**
 * Cleans a number, room id, bridge id or pin before it is stored; null stays null.
 */
public class NumberSanitizer {

    /**
     * Only strips leading and trailing whitespace, so inner spaces stay: " 12 34 " becomes "12
     * 34".
     */
    public static String sanitize(String value) {
        return value != null ? value.trim() : null;
    }
}
