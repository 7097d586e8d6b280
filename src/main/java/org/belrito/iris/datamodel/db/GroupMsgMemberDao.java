/*
 * Maps GroupMsgMember rows to the GROUP_MSG_MEMBER table through greenDAO's AbstractDao. The DAO's
 * key type is Void, so it tracks no key for its entities even though GROUP_MEMBER_ID is the
 * table's primary key. The bindValues overloads write an entity's fields into a statement for
 * insert or update. The readEntity overloads read fields back from a cursor, starting at a given
 * column offset. queryByMemberId builds one query on first use, caches it, and hands each calling
 * thread its own copy with the parameter set; MessageBean.getMemberList calls it with the
 * message's window id.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

public class GroupMsgMemberDao extends org.greenrobot.greendao.AbstractDao<GroupMsgMember, Void> {

    public static final String TABLENAME = "GROUP_MSG_MEMBER";

    /**
     * Properties of entity GroupMsgMember.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each property index must match the column order in createTable and the cursor offsets
         * used in readEntity; only groupMemberId is flagged as the primary key.
         */
        public final static org.greenrobot.greendao.Property convId = new org.greenrobot.greendao.Property(0, String.class, "convId", false, "CONV_ID");
        public final static org.greenrobot.greendao.Property groupMemberId = new org.greenrobot.greendao.Property(1, String.class, "groupMemberId", true, "GROUP_MEMBER_ID");
        public final static org.greenrobot.greendao.Property memberId = new org.greenrobot.greendao.Property(2, String.class, "memberId", false, "MEMBER_ID");
    }

    /**
     * Built once under the DAO's lock in queryByMemberId, then shared by all callers through
     * forCurrentThread.
     */
    private org.greenrobot.greendao.query.Query<GroupMsgMember> memberQuery;

    public GroupMsgMemberDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // GROUP_MEMBER_ID is TEXT PRIMARY KEY NOT NULL, so two rows cannot share a groupMemberId
        // and the value must be present.
        db.execSQL("CREATE TABLE " + constraint + "\"GROUP_MSG_MEMBER\" (" + //
                "\"CONV_ID\" TEXT," + // 0: convId
                "\"GROUP_MEMBER_ID\" TEXT PRIMARY KEY NOT NULL ," + // 1: groupMemberId
                "\"MEMBER_ID\" TEXT);"); // 2: memberId
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, GroupMsgMember entity) {
        // Clearing first leaves any field skipped below as SQL NULL, rather than a value left over
        // from the previous entity on a reused statement.
        stmt.clearBindings();
 
        String convId = entity.getConvId();
        if (convId != null) {
            stmt.bindString(1, convId);
        }
        // Bound without a null check to match the NOT NULL column, so an entity needs a
        // groupMemberId before insert or update.
        stmt.bindString(2, entity.getGroupMemberId());
 
        String memberId = entity.getMemberId();
        if (memberId != null) {
            stmt.bindString(3, memberId);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, GroupMsgMember entity) {
        // Same binding as the overload above, for a raw Android SQLiteStatement; both overloads
        // must change together.
        stmt.clearBindings();
 
        String convId = entity.getConvId();
        if (convId != null) {
            stmt.bindString(1, convId);
        }
        stmt.bindString(2, entity.getGroupMemberId());
 
        String memberId = entity.getMemberId();
        if (memberId != null) {
            stmt.bindString(3, memberId);
        }
    }

    /** @inheritdoc */
    @Override
    public Void readKey(Cursor cursor, int offset) {
        // With a Void key type no key is read from the cursor.
        return null;
    }   

    /** @inheritdoc */
    @Override
    public GroupMsgMember readEntity(Cursor cursor, int offset) {
        // The constructor takes convId, memberId, then groupMemberId, so columns are read in the
        // order 0, 2, 1. For example, a row ("w1", "w1_a@x", "a@x") at offset 0 gives convId "w1",
        // memberId "a@x" and groupMemberId "w1_a@x".
        GroupMsgMember entity = new GroupMsgMember( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // convId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // memberId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // groupMemberId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, GroupMsgMember entity, int offset) {
        // The setters follow column order directly, and a NULL column overwrites the field with
        // null.
        entity.setConvId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setGroupMemberId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMemberId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Void updateKeyAfterInsert(GroupMsgMember entity, long rowId) {
        // Unsupported or missing PK type
        return null;
    }
    
    /** @inheritdoc */
    @Override
    public Void getKey(GroupMsgMember entity) {
        // Both branches return null, in line with the Void key type.
        if(entity != null) {
            return null;
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(GroupMsgMember entity) {
        // Returning false means no entity is ever treated as already keyed.
        return false;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "members" to-many relationship of Message. */
    public List<GroupMsgMember> queryByMemberId(String memberId) {
        // Locking on the DAO lets only one thread build and store memberQuery.
        synchronized (this) {
            if (memberQuery == null) {
                org.greenrobot.greendao.query.QueryBuilder<GroupMsgMember> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.convId.eq((Object) null));
                memberQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives a per-thread query instance, so setting the parameter here does
        // not disturb a run of the same query on another thread.
        org.greenrobot.greendao.query.Query<GroupMsgMember> query = memberQuery.forCurrentThread();
        query.setParameter(0, memberId);
        // Runs the query now and returns every matching row; the list is empty when nothing
        // matches.
        return query.list();
    }

}
