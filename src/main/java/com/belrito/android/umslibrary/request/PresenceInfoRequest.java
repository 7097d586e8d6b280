package com.belrito.android.umslibrary.request;

import java.util.List;

/**
 * Body of the presence get call: the ids whose presence is wanted.
 */
public class PresenceInfoRequest {

    private List<String> jids;

    /**
     * The list is kept as passed, not copied, so changes to it before sending change the body.
     */
    public PresenceInfoRequest(List<String> jids) {
        this.jids = jids;
    }
}
