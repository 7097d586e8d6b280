/*
 * Maps Group objects to rows of the GROUP table through greenDAO, keyed by a caller-supplied text
 * group id. createTable builds the table, and bindValues fills reused statements on insert and
 * update. readEntity builds or refills a Group from a cursor starting at a given column offset.
 * attachEntity hands each entity greenDAO attaches the session this DAO was built with; the
 * session is kept in a field only for that hand-off.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 *  DAO for table "GROUP".
*/
public class GroupDao extends AbstractDao<Group, String> {

    /**
     * GROUP is an SQL keyword, which is why the statements here wrap the table name in double
     * quotes.
     */
    public static final String TABLENAME = "GROUP";

    /**
     * Properties of entity Group.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property groupId = new Property(0, String.class, "groupId", true, "GROUP_ID");
        public final static Property groupName = new Property(1, String.class, "groupName", false, "GROUP_NAME");
        /**
         * Boxed Integer so a missing sequence is stored and read back as NULL rather than 0.
         */
        public final static Property groupSequence = new Property(2, Integer.class, "groupSequence", false, "GROUP_SEQUENCE");
    }

    /**
     * The same session passed to the superclass, kept so attachEntity can give it to each Group.
     */
    private DaoSession daoSession;

    public GroupDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order must match the ordinals in Properties, since bind indexes and cursor
        // offsets are derived from them.
        db.execSQL("CREATE TABLE " + constraint + "\"GROUP\" (" + //
                "\"GROUP_ID\" TEXT PRIMARY KEY NOT NULL," + // 0: groupId
                "\"GROUP_NAME\" TEXT," + // 1: groupName
                "\"GROUP_SEQUENCE\" INTEGER);"); // 2: groupSequence
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Group entity) {
        // Clearing the reused statement is what turns a skipped bind, such as a null groupName,
        // into SQL NULL.
        stmt.clearBindings();
        stmt.bindString(1, entity.getGroupId());
 
        String groupName = entity.getGroupName();
        if (groupName != null) {
            stmt.bindString(2, groupName);
        }
 
        Integer groupSequence = entity.getGroupSequence();
        if (groupSequence != null) {
            stmt.bindLong(3, groupSequence);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Group entity) {
        stmt.clearBindings();
        stmt.bindString(1, entity.getGroupId());
 
        String groupName = entity.getGroupName();
        if (groupName != null) {
            stmt.bindString(2, groupName);
        }
 
        Integer groupSequence = entity.getGroupSequence();
        if (groupSequence != null) {
            stmt.bindLong(3, groupSequence);
        }
    }

    @Override
    protected final void attachEntity(Group entity) {
        // The superclass step runs first, then the entity receives the session.
        super.attachEntity(entity);
        entity.attachDaoSession(daoSession);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    @Override
    public Group readEntity(Cursor cursor, int offset) {
        // Each column is read at offset plus its ordinal; with offset 0, groupSequence comes from
        // column 2, and a NULL there yields a null Integer.
        Group entity = new Group( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // groupId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // groupName
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2) // groupSequence
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Group entity, int offset) {
        // Refills an existing object in place, with the same null handling as the constructing
        // overload.
        entity.setGroupId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setGroupName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setGroupSequence(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
     }
    
    @Override
    protected final String updateKeyAfterInsert(Group entity, long rowId) {
        return entity.getGroupId();
    }
    
    @Override
    public String getKey(Group entity) {
        if(entity != null) {
            return entity.getGroupId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Group entity) {
        return entity.getGroupId() != null;
    }

    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
