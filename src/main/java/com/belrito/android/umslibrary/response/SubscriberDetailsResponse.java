/*
 * Plain holder of a subscriber details reply that only exposes what was read into it. It does not
 * extend UMSResponse, so there is no status code to check on it. Each getter returns its field
 * unchanged, and each nested PstnAccessNumber holds one description, number and locale.
 */
package com.belrito.android.umslibrary.response;

import java.util.List;

/**
 * Client-service details of one subscriber: ids, room and conference data, and the PSTN access
 * numbers of the room.
 */
public class SubscriberDetailsResponse {

    /**
     * No setter or constructor assigns these fields, so each stays null unless the reply read into
     * the object supplies it.
     */
    private String bamUserId;
    private String impId;
    private String name;
    private String status;
    private String activationType;
    private String conferenceId;
    private String ownerJid;
    private String joinUrl;
    private String mucroomJid;
    private List<PstnAccessNumber> pstnAccessNumbers;

    public String getBamUserId() {
        return bamUserId;
    }

    public String getImpId() {
        return impId;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public String getActivationType() {
        return activationType;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public String getOwnerJid() {
        return ownerJid;
    }

    public String getJoinUrl() {
        return joinUrl;
    }

    public String getMucroomJid() {
        return mucroomJid;
    }

    /**
     * Returns the list as held, not a copy, and gives null when the reply carried no access
     * numbers.
     */
    public List<PstnAccessNumber> getPstnAccessNumbers() {
        return pstnAccessNumbers;
    }

    public static class PstnAccessNumber {
        private String description;
        private String number;
        private String locale;

        public String getDescription() {
            return description;
        }

        public String getNumber() {
            return number;
        }

        public String getLocale() {
            return locale;
        }
    }
}
