package com.belrito.android.umslibrary.response;

import java.util.List;

/**
 * Rooms the user is active in.
 */
public class MUCRoomListResponse extends UMSResponse {

    private List<String> roomList;

    /**
     * Null, not empty, when the reply has no room list.
     */
    public List<String> getRoomList() {
        return roomList;
    }
}
