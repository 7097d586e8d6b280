/*
 * Indexes feature access codes by name so that one can be looked up directly; only the Call
 * Retrieve code has accessors.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;
import java.util.HashMap;

public class FeatureAccessCodes {
    private HashMap<String, FeatureAccessCode> codesByName;

    /**
     * A null list yields an empty map. When two codes share a name, the later one in the list
     * replaces the earlier.
     */
    public FeatureAccessCodes(ArrayList<FeatureAccessCode> facList) {

        codesByName = new HashMap<String, FeatureAccessCode>();

        if (facList != null) {
            for (FeatureAccessCode featureAccessCode : facList) {
                codesByName.put(featureAccessCode.getCodeName(), featureAccessCode);
            }
        }
    }

    public FeatureAccessCode getCallRetrieveCode() {
        // Exact, case-sensitive key match that returns null when no code has that name.
        return codesByName.get("Call Retrieve");
    }

    public boolean hasCallRetrieveCode() {

        FeatureAccessCode code = getCallRetrieveCode();

        return (code != null) ? true : false;
    }

}
