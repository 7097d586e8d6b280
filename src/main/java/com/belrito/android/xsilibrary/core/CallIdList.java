/*
 * Wraps a list of call id strings; the list starts null until setCallIds is called, and the getter
 * hands back that same list.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class CallIdList {

    private ArrayList<String> callIds;

    public ArrayList<String> getCallIds() {
        return callIds;
    }

    public void setCallIds(ArrayList<String> callIdList) {
        this.callIds = callIdList;
    }

}
