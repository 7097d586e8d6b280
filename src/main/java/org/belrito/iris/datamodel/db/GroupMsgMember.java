package org.belrito.iris.datamodel.db;

import java.io.Serializable;

/**
 * Serializable join record linking a conversation to a member.
 */
public class GroupMsgMember implements Serializable {

    private String convId;
    private String groupMemberId;
    private String memberId;

    public GroupMsgMember() {
        super();
    }

    /**
     * The argument order, memberId before groupMemberId, differs from the field order; callers
     * must match the parameters.
     */
    public GroupMsgMember(String convId, String memberId, String groupMemberId) {
        super();
        this.convId = convId;
        this.groupMemberId = groupMemberId;
        this.memberId = memberId;
    }

    /**
     * @return the convId
     */
    public String getConvId() {
        return convId;
    }

    /**
     * @param convId the convId to set
     */
    public void setConvId(String convId) {
        this.convId = convId;
    }

    /**
     * @return the groupMemberId
     */
    public String getGroupMemberId() {
        return groupMemberId;
    }

    /**
     * @param groupMemberId the groupMemberId to set
     */
    public void setGroupMemberId(String groupMemberId) {
        this.groupMemberId = groupMemberId;
    }

    /**
     * @return the memberId
     */
    public String getMemberId() {
        return memberId;
    }

    /**
     * @param memberId the memberId to set
     */
    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

}
