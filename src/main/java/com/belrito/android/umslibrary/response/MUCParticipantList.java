/*
 * Holds the participant list of one room from a UMS reply, next to the common status inherited
 * from UMSResponse.
 */
package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.model.MUCParticipant;

import java.util.List;

/**
 * Participants of one room.
 */
public class MUCParticipantList extends UMSResponse {

    private List<MUCParticipant> participants;

    public List<MUCParticipant> getParticipants() {
        return participants;
    }
}
