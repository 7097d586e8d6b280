/*
 * Extends Message as a greenDAO entity and as a chat list item. Attachments and group members are
 * to-many relations that load on first access through the DaoSession set by __setDaoSession.
 * delete, update and refresh also need that session and throw DaoException without it. The class
 * also carries UI state: a view type, a selection flag and an attached MUCInfo.
 */
package org.belrito.iris.datamodel.db;

import com.belrito.android.umslibrary.model.JID;
import com.belrito.android.umslibrary.model.Message;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.interfaces.ChatItem;
import org.greenrobot.greendao.DaoException;

public class MessageBean extends Message implements Serializable, ChatItem {

    public static final int MESSAGE_TYPE = 1;
    public static final int ROOM_TYPE = 2;

    /**
     * Gson maps the JSON key "attachments" onto this field.
     */
    @SerializedName("attachments")
    private List<AttachmentBean> attachments;
    /**
     * Marked transient, so the session link is skipped by Java serialization and by Gson, and a
     * deserialized bean starts out detached.
     */
    private transient DaoSession daoSession;
    private transient MessageDao myDao;
    private List<GroupMsgMember> memberList;
    
    /**
     * Starts at 1, the same value as MESSAGE_TYPE.
     */
    private int messageViewType = 1;
    private boolean mSelected;

    private MUCInfo mMUCInfo;


    public MessageBean() {

    }

    /**
     * Builds memberList only when the source message has members; otherwise it stays null, and
     * getMemberList will query the database.
     */
    public MessageBean(Message message) {
        super(message);
        List<JID> members = message.getMembers();
        if (members != null) {
            memberList = new ArrayList<>();
            for (JID member : members) {
                // Each member's groupMemberId joins the window id and the JID, so window "w1" and
                // JID "a@x" give "w1_a@x".
                GroupMsgMember groupMsgMember = new GroupMsgMember(getWindowId(), member.getJid(),
                        getWindowId() + "_" + member.getJid());
                memberList.add(groupMsgMember);
            }
        }
    }

    public MessageBean(String msgId, String windowId, String type, String to, String from, String lang, String body, String participant, Integer msgStatus,
            Boolean isSender, String guestFirst, String guestLast, Long createdTs, Long updatedTs) {
        super(msgId, windowId, type, to, from, lang, body, participant, msgStatus, isSender, guestFirst, guestLast, createdTs, updatedTs);
    }

    /**
     * Passing null detaches the bean: myDao becomes null, and the calls that need the session then
     * throw.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getMessageDao() : null;
    }

    /** To-many relationship, resolved on first access (and after reset). */

    public List<GroupMsgMember> getMemberList() {
        // Double-checked loading. The query runs outside the lock, and only the first result is
        // stored, so concurrent first callers all get the same list.
        if (memberList == null) {
            __throwIfDetached();
            GroupMsgMemberDao targetDao = daoSession.getGroupMsgMemberDao();
            // Members are looked up by this message's window id.
            List<GroupMsgMember> memberListNew = targetDao.queryByMemberId(getWindowId());
            synchronized (this) {
                if (memberList == null) {
                    memberList = memberListNew;
                }
            }
        }
        return memberList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetMemberList() {
        memberList = null;
    }

    public List<AttachmentBean> getAttachments() {
        if (attachments == null) {
            __throwIfDetached();
            AttachmentDao targetDao = daoSession.getAttachmentDao();
            // Loads this message's attachments by its msgId, using the same double-checked pattern
            // as getMemberList.
            List<AttachmentBean> attachmentNew = targetDao.findByMsgId(getMsgId());
            synchronized (this) {
                if (attachments == null) {
                    attachments = attachmentNew;
                }
            }
        }
        return attachments;
    }

    public void setAttachments(List<AttachmentBean> attachmentsList) {
        attachments = attachmentsList;
    }

    /**
     * Unlike getAttachments, this never loads from the database and can return null.
     */
    public List<AttachmentBean> getAttachmentList() {
        return attachments;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetAttachment() {
        attachments = null;
    }

    /** Convenient call for {@link org.greenrobot.greendao.AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // Throws DaoException when the bean is detached; otherwise the row is deleted through
        // MessageDao.
        __throwIfDetached();
        myDao.delete(this);
    }

    /** Convenient call for {@link org.greenrobot.greendao.AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        __throwIfDetached();
        myDao.update(this);
    }

    /** Convenient call for {@link org.greenrobot.greendao.AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        __throwIfDetached();
        myDao.refresh(this);
    }

    private void __throwIfDetached() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
    }

    public int getMessageViewType() {
        return messageViewType;
    }

    public void setMessageViewType(int messageViewType) {
        this.messageViewType = messageViewType;
    }

    @Override
    public long getTimeStamp() {
        return this.getCreatedTs();
    }

    @Override
    public int getViewType() {
        // This fixed constant is different from MUCInfo's 4096.
        return 8192;
    }
    
    public void setMUCInfo(MUCInfo MUCInfo) {
        mMUCInfo = MUCInfo;
    }
    
    public MUCInfo getMUCInfo() {
        return mMUCInfo;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        this.mSelected = selected;
    }
}
