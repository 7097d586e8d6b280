/*
 * Represents a group membership that links a groupId to a contact through contactPrivateId. The
 * contact is loaded lazily through ContactDao and cached against the key that was used to load it.
 */
package org.belrito.iris.datamodel.db;

import org.greenrobot.greendao.DaoException;

public class GroupMember {

    private Integer uid;
    private String groupId;
    private String contactPrivateId;

    private transient DaoSession daoSession;
    private transient GroupMemberDao groupMemberDao;
    /**
     * Holds the key of the last contact load. It is compared with the current contactPrivateId to
     * decide whether the cached contact is still valid.
     */
    private transient String cachedContactKey;
    private Contact contact;

    public GroupMember() {
        super();
    }

    public GroupMember(Integer uid, String groupId, String contactPrivateId) {
        super();
        this.uid = uid;
        this.groupId = groupId;
        this.contactPrivateId = contactPrivateId;
    }

    public void attachDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        this.groupMemberDao = daoSession != null ? daoSession.getGroupMemberDao() : null;
    }

    /**
     * @return the uid
     */
    public Integer getUid() {
        return uid;
    }

    /**
     * @param uid the uid to set
     */
    public void setUid(Integer uid) {
        this.uid = uid;
    }

    /**
     * @return the groupId
     */
    public String getGroupId() {
        return groupId;
    }

    /**
     * @param groupId the groupId to set
     */
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * @return the contactPrivateId
     */
    public String getContactPrivateId() {
        return contactPrivateId;
    }

    /**
     * @param contactPrivateId the contactPrivateId to set
     */
    public void setContactPrivateId(String contactPrivateId) {
        this.contactPrivateId = contactPrivateId;
    }

    public Contact getContact() {

        String __key = this.contactPrivateId;
        // Keys are compared by reference, not by equals. Setting contactPrivateId to a different
        // String object with the same text therefore causes a reload. A null key is never treated
        // as cached, so it reloads on every call.
        if (cachedContactKey == null || cachedContactKey != __key) {
            // attachDaoSession must have been called first; otherwise a DaoException is thrown
            // before any lookup.
            ensureAttached();
            ContactDao targetDao = daoSession.getContactDao();
            Contact contactNew = targetDao.loadByKey(__key);
            // The contact and its key are assigned together under the lock, so the cache is never
            // left with a contact from one key and a different key.
            synchronized (this) {
                contact = contactNew;
                cachedContactKey = __key;
            }
        }
        return contact;
    }

    private void ensureAttached() {
        if (groupMemberDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
    }
}
