/*
 * Represents a group whose member list is loaded lazily. On first access the list is read from
 * GroupMemberDao by groupId, which requires a DaoSession set through attachDaoSession beforehand.
 * The list then stays cached until setGroupMembers replaces it. Equality and hashing use groupId
 * only, so two Group objects with the same id count as one in sets and maps.
 */
package org.belrito.iris.datamodel.db;

import java.util.List;

import com.belrito.android.log.AppLogger;

import org.greenrobot.greendao.DaoException;

public class Group {

    public static final String TAG = Group.class.getSimpleName();
    private String groupId;
    private String groupName;
    private Integer groupSequence;

    private transient DaoSession daoSession;
    private transient GroupDao groupDao;
    /**
     * null means the members have not been loaded yet. An empty list returned by the query is
     * cached like any other list and is not loaded again.
     */
    private List<GroupMember> groupMembers;

    public Group() {
        super();
    }

    /**
     * Equality is by groupId only; a non-Group argument, null or a null id is logged and returns
     * false. hashCode is derived from groupId to match.
     */
    @Override
    public boolean equals(Object obj) {

        boolean isEqual = false;
        try {
            // The other group's id is compared with this one. A null groupId on this object
            // therefore returns false without an exception, while a null id on the other object
            // throws and is logged.
            isEqual = ((Group) obj).getGroupId().equals(groupId);
        } catch (Exception e) {
            AppLogger.logException(TAG, e.getMessage(), e);
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        return groupId == null ? 0 : groupId.hashCode();
    }

    public Group(String groupId, String groupName, Integer groupSequence) {
        super();
        this.groupId = groupId;
        this.groupName = groupName;
        this.groupSequence = groupSequence;
    }

    /**
     * Passing null detaches the group, after which loading the members throws a DaoException.
     */
    public void attachDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        this.groupDao = daoSession != null ? daoSession.getGroupDao() : null;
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
     * @return the groupName
     */
    public String getGroupName() {
        return groupName;
    }

    /**
     * @param groupName the groupName to set
     */
    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * @return the groupSequence
     */
    public Integer getGroupSequence() {
        return groupSequence;
    }

    /**
     * @param groupSequence the groupSequence to set
     */
    public void setGroupSequence(Integer groupSequence) {
        this.groupSequence = groupSequence;
    }

    public List<GroupMember> getGroupMembers() {
        // The query runs outside the lock. If two threads race, both may query, but only the first
        // result to reach the lock is stored, and both calls return that stored list.
        if (groupMembers == null) {
            ensureAttached();
            GroupMemberDao targetDao = daoSession.getGroupMemberDao();
            List<GroupMember> groupMemberListNew = targetDao.findByGroupId(groupId);
            synchronized (this) {
                if (groupMembers == null) {
                    groupMembers = groupMemberListNew;
                }
            }
        }
        return groupMembers;
    }

    /**
     * Passing null clears the cache, so the next getGroupMembers call queries again.
     */
    public void setGroupMembers(List<GroupMember> groupMemberList) {
        groupMembers = groupMemberList;
    }

    /** The group id as a number, for adapters' row ids. */
    public long getId() {
        // Two different group ids can share a hash code, so these ids may collide. A null id gives
        // 0.
        return groupId == null ? 0 : groupId.hashCode();
    }

    public String getName() {
        return groupName;
    }

    public List<GroupMember> getMembers() {
        return getGroupMembers();
    }

    private void ensureAttached() {
        if (groupDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
    }

    @Override
    public String toString() {
        return "Group Object : " + groupName;
    }

}
