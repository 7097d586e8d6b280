/*
 * Pairs a feature access code's name with its code string. Both are set once in the constructor
 * and cannot change, since there are no setters.
 */
package com.belrito.android.xsilibrary.core;

public class FeatureAccessCode {
    private String codeName;
    private String code;

    public FeatureAccessCode(String codeName, String code) {
        super();
        this.codeName = codeName;
        this.code = code;
    }

    public String getCodeName() {
        return codeName;
    }

    public String getCode() {
        return code;
    }

}
