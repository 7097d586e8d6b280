/*
 * Holds a current override level and the list of allowed levels, both as strings. The list starts
 * null, and nothing checks that the level is one of the allowed ones.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class CallOverride {

    private String overrideLevel;
    private ArrayList<String> allowedLevels;

    public String getOverrideLevel() {
        return overrideLevel;
    }

    public void setOverrideLevel(String overrideLevel) {
        this.overrideLevel = overrideLevel;
    }

    public ArrayList<String> getAllowedLevels() {
        return allowedLevels;
    }

    public void setAllowedLevels(ArrayList<String> allowedLevels) {
        this.allowedLevels = allowedLevels;
    }

}
