package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * One patched version of a server command, with the features the patch adds.
 */
public class CommandVersion {
    private String version;
    private ArrayList<String> features;

    /**
     * The features list is kept by reference, not copied, so later changes to it show here.
     */
    public CommandVersion(String version, ArrayList<String> features) {
        this.version = version;
        this.features = features;
    }

    public String getVersion() {
        return version;
    }
}
