package com.belrito.android.umslibrary.request;

import java.util.List;

/**
 * Body of the vCard get call: the ids whose vCards are wanted.
 */
public class VCardsRequest {

    private List<String> jids;

    /**
     * The list is kept as passed, not copied, so changes to it before sending change the body.
     */
    public VCardsRequest(List<String> jids) {
        this.jids = jids;
    }
}
