package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.model.MUCBaseInfo;

import java.util.List;

/**
 * Pending room events: guest join requests, events on the user's own rooms and invitations.
 */
public class MUCQueueResponse extends UMSResponse {

    /**
     * Each list is null, not empty, when its part is missing from the reply, so check before
     * iterating.
     */
    private List<MUCBaseInfo> mucGCInfo;
    private List<MUCBaseInfo> mucInfo;
    private List<MUCBaseInfo> mucInviteInfo;

    public List<MUCBaseInfo> getMucGCInfo() {
        return mucGCInfo;
    }

    public List<MUCBaseInfo> getMucInfo() {
        return mucInfo;
    }

    public List<MUCBaseInfo> getMucInviteInfo() {
        return mucInviteInfo;
    }
}
