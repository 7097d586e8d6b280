package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 *  DAO for table "GROUP_MEMBER".
*/
public class GroupMemberDao extends AbstractDao<GroupMember, Long> {

    public static final String TABLENAME = "GROUP_MEMBER";

    /**
     * Properties of entity GroupMember.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Declared Long as the DAO key type, while the entity's uid is an Integer; the conversions
         * happen in getKey, readEntity and updateKeyAfterInsert.
         */
        public final static Property uid = new Property(0, Long.class, "uid", true, "UID");
        public final static Property groupId = new Property(1, String.class, "groupId", false, "GROUP_ID");
        public final static Property contactPrivateId = new Property(2, String.class, "contactPrivateId", false, "CONTACT_PRIVATE_ID");
    }

    /**
     * Built lazily on the first findByGroupId call and reused afterwards; its creation is guarded
     * by this DAO's monitor.
     */
    private org.greenrobot.greendao.query.Query<GroupMember> groupMembersQuery;

    private DaoSession daoSession;

    public GroupMemberDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // INTEGER PRIMARY KEY makes UID the row id, so binding NULL for it lets SQLite choose the
        // value.
        db.execSQL("CREATE TABLE " + constraint + "\"GROUP_MEMBER\" (" + //
                "\"UID\" INTEGER PRIMARY KEY AUTOINCREMENT," + // 0: uid
                "\"GROUP_ID\" TEXT," + // 1: groupId
                "\"CONTACT_PRIVATE_ID\" TEXT);"); // 2: contactPrivateId
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GroupMember entity) {
        stmt.clearBindings();
 
        // A null uid is left unbound, which after clearBindings means NULL, so a new member gets
        // its id from SQLite.
        Integer uid = entity.getUid();
        if (uid != null) {
            stmt.bindLong(1, uid);
        }
 
        String groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindString(2, groupId);
        }
 
        String contactPrivateId = entity.getContactPrivateId();
        if (contactPrivateId != null) {
            stmt.bindString(3, contactPrivateId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, GroupMember entity) {
        stmt.clearBindings();
 
        Integer uid = entity.getUid();
        if (uid != null) {
            stmt.bindLong(1, uid);
        }
 
        String groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindString(2, groupId);
        }
 
        String contactPrivateId = entity.getContactPrivateId();
        if (contactPrivateId != null) {
            stmt.bindString(3, contactPrivateId);
        }
    }

    @Override
    protected final void attachEntity(GroupMember entity) {
        super.attachEntity(entity);
        entity.attachDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key as a long, whereas readEntity reads the same column as an int for the
        // entity.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public GroupMember readEntity(Cursor cursor, int offset) {
        GroupMember entity = new GroupMember( //
            cursor.isNull(offset + 0) ? null : cursor.getInt(offset + 0), // uid
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // groupId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // contactPrivateId
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, GroupMember entity, int offset) {
        entity.setUid(cursor.isNull(offset + 0) ? null : cursor.getInt(offset + 0));
        entity.setGroupId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setContactPrivateId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(GroupMember entity, long rowId) {
        // Stores the generated id in the entity narrowed to int, and returns the full rowId as the
        // key.
        entity.setUid((int) rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(GroupMember entity) {
        // Null for a null entity and for a member not yet inserted; otherwise the Integer uid is
        // widened, e.g. 42 becomes 42L.
        if(entity != null && entity.getUid() != null) {
            return entity.getUid().longValue();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(GroupMember entity) {
        // False until an insert has filled uid, so such a member has no key for greenDAO to update
        // or delete by.
        return entity.getUid() != null;
    }

    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /** Members of one group: the "groupMembers" to-many relation of Group. */
    public List<GroupMember> findByGroupId(String groupId) {
        // Only the one-time build is synchronized; later calls go straight to the per-thread copy.
        synchronized (this) {
            if (groupMembersQuery == null) {
                org.greenrobot.greendao.query.QueryBuilder<GroupMember> queryBuilder = queryBuilder();
                // The null is a placeholder for parameter 0, replaced on each call by
                // setParameter.
                queryBuilder.where(Properties.groupId.eq(null));
                groupMembersQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives each thread its own instance, so setting the parameter does not
        // race with other threads using the shared query.
        org.greenrobot.greendao.query.Query<GroupMember> query = groupMembersQuery.forCurrentThread();
        // For example "g1" lists rows whose GROUP_ID is g1; a null groupId compares with = NULL
        // and so matches no rows.
        query.setParameter(0, groupId);
        return query.list();
    }

}
