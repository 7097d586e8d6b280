/*
 * Holds a number string and a language string, both set once in the constructor and read through
 * getters.
 */
package com.belrito.android.common.config;

public class LocalizedNumber {
    private String number;
    private String language;

    public LocalizedNumber(String number, String asl) {
        this.number = number;
        this.language = asl;
    }

    public String getLanguage() {
        return language;
    }

    public String getNumber() {
        return number;
    }
}
