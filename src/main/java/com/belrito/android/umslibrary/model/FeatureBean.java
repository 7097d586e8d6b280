/*
 * Holds two lists of feature entries, each a name with two flags. No code here sets the fields, so
 * they stay null until a deserializer fills them.
 */
package com.belrito.android.umslibrary.model;

import java.util.ArrayList;

/**
 * Feature lists reported by the UMS version call: system-wide and per domain.
 */
public class FeatureBean {

    private ArrayList<FeatureValue> system;
    private ArrayList<FeatureValue> domain;

    public ArrayList<FeatureValue> getSystem() {
        return system;
    }

    public ArrayList<FeatureValue> getDomain() {
        return domain;
    }

    /**
     * A flag left unset reads as false.
     */
    public static class FeatureValue {
        private String name;
        private boolean available;
        private boolean enabled;

        public String getName() {
            return name;
        }

        public boolean isAvailable() {
            return available;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }
}
