/*
 * Holds the presence entries from a UMS reply for the users asked about, next to the common status
 * inherited from UMSResponse.
 */
package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.model.PresenceBean;

import java.util.List;

/**
 * Presence entries of the requested users.
 */
public class PresenceInfoResponse extends UMSResponse {

    private List<PresenceBean> users;

    public List<PresenceBean> getUsers() {
        return users;
    }
}
