/*
 * Maps UCaaSSubscriberDetails objects to the UCAAS_SUBSCRIBER_DETAILS table of nine text columns.
 * The key is contactId, which is the last column, so key reads and binds use ordinal 8 and bind
 * index 9 rather than the first slot. UCaaSPstnAccessNumberDao filters on this same contactId
 * value to find the PSTN access numbers of a subscriber. attachEntity gives each entity the
 * session. createTable, bindValues and readEntity must keep one column order.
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
 *  DAO for table "UCAAS_SUBSCRIBER_DETAILS".
*/
public class UCaaSSubscriberDetailsDao extends AbstractDao<UCaaSSubscriberDetails, String> {

    public static final String TABLENAME = "UCAAS_SUBSCRIBER_DETAILS";

    /**
     * Properties of entity UCaaSSubscriberDetails.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property impid = new Property(0, String.class, "impid", false, "IMPID");
        public final static Property activationType = new Property(1, String.class, "activationType", false, "ACTIVATION_TYPE");
        public final static Property status = new Property(2, String.class, "status", false, "STATUS");
        public final static Property conferenceId = new Property(3, String.class, "conferenceId", false, "CONFERENCE_ID");
        public final static Property name = new Property(4, String.class, "name", false, "NAME");
        public final static Property ownerJid = new Property(5, String.class, "ownerJid", false, "OWNER_JID");
        public final static Property joinUrl = new Property(6, String.class, "joinUrl", false, "JOIN_URL");
        public final static Property mucroomJid = new Property(7, String.class, "mucroomJid", false, "MUCROOM_JID");
        /**
         * contactId is the only property marked as primary key, at ordinal 8.
         */
        public final static Property contactId = new Property(8, String.class, "contactId", true, "CONTACT_ID");
    }

    /**
     * Kept so attachEntity can pass the session to each entity.
     */
    private DaoSession daoSession;

    public UCaaSSubscriberDetailsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // IF NOT EXISTS is added only when ifNotExists is true; otherwise creating the table where
        // it already exists fails.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"UCAAS_SUBSCRIBER_DETAILS\" (" + //
                "\"IMPID\" TEXT," + // 0: impid
                "\"ACTIVATION_TYPE\" TEXT," + // 1: activationType
                "\"STATUS\" TEXT," + // 2: status
                "\"CONFERENCE_ID\" TEXT," + // 3: conferenceId
                "\"NAME\" TEXT," + // 4: name
                "\"OWNER_JID\" TEXT," + // 5: ownerJid
                "\"JOIN_URL\" TEXT," + // 6: joinUrl
                "\"MUCROOM_JID\" TEXT," + // 7: mucroomJid
                "\"CONTACT_ID\" TEXT PRIMARY KEY NOT NULL);"); // 8: contactId
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, UCaaSSubscriberDetails entity) {
        // Bindings are cleared because statements are reused, so the nullable fields that are
        // skipped stay NULL.
        stmt.clearBindings();
 
        String impid = entity.getImpid();
        if (impid != null) {
            // The bind index is the ordinal plus one: impid has ordinal 0 and binds at 1.
            stmt.bindString(1, impid);
        }
 
        String activationType = entity.getActivationType();
        if (activationType != null) {
            stmt.bindString(2, activationType);
        }
 
        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(3, status);
        }
 
        String conferenceId = entity.getConferenceId();
        if (conferenceId != null) {
            stmt.bindString(4, conferenceId);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(5, name);
        }
 
        String ownerJid = entity.getOwnerJid();
        if (ownerJid != null) {
            stmt.bindString(6, ownerJid);
        }
 
        String joinUrl = entity.getJoinUrl();
        if (joinUrl != null) {
            stmt.bindString(7, joinUrl);
        }
 
        String mucroomJid = entity.getMucroomJid();
        if (mucroomJid != null) {
            stmt.bindString(8, mucroomJid);
        }
        // contactId is bound last, at 9, with no null check, so it must be set before insert; the
        // column is NOT NULL and Android's bindString rejects null.
        stmt.bindString(9, entity.getContactId());
    }

    /**
     * Same bindings as the DatabaseStatement overload, but for a plain SQLiteStatement; both must
     * keep the same order.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, UCaaSSubscriberDetails entity) {
        stmt.clearBindings();
 
        String impid = entity.getImpid();
        if (impid != null) {
            stmt.bindString(1, impid);
        }
 
        String activationType = entity.getActivationType();
        if (activationType != null) {
            stmt.bindString(2, activationType);
        }
 
        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(3, status);
        }
 
        String conferenceId = entity.getConferenceId();
        if (conferenceId != null) {
            stmt.bindString(4, conferenceId);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(5, name);
        }
 
        String ownerJid = entity.getOwnerJid();
        if (ownerJid != null) {
            stmt.bindString(6, ownerJid);
        }
 
        String joinUrl = entity.getJoinUrl();
        if (joinUrl != null) {
            stmt.bindString(7, joinUrl);
        }
 
        String mucroomJid = entity.getMucroomJid();
        if (mucroomJid != null) {
            stmt.bindString(8, mucroomJid);
        }
        // Same precondition as the other overload: a null contactId cannot be bound here.
        stmt.bindString(9, entity.getContactId());
    }

    @Override
    protected final void attachEntity(UCaaSSubscriberDetails entity) {
        // The base class registers the entity first, and then the entity receives the session held
        // by this DAO.
        super.attachEntity(entity);
        entity.attachDaoSession(daoSession);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is read at offset + 8 because contactId is the ninth column; reading at offset
        // itself would give impid.
        return cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8);
    }    

    @Override
    public UCaaSSubscriberDetails readEntity(Cursor cursor, int offset) {
        // The offset is where this table's columns begin in the cursor row. The argument order
        // must match the UCaaSSubscriberDetails constructor, with contactId last.
        UCaaSSubscriberDetails entity = new UCaaSSubscriberDetails( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // impid
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // activationType
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // status
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // conferenceId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // name
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // ownerJid
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // joinUrl
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // mucroomJid
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // contactId
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, UCaaSSubscriberDetails entity, int offset) {
        // Overwrites every field of the given entity from the row, setting null wherever a column
        // is NULL.
        entity.setImpid(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setActivationType(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setStatus(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setConferenceId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setOwnerJid(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setJoinUrl(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setMucroomJid(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setContactId(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
     }
    
    @Override
    protected final String updateKeyAfterInsert(UCaaSSubscriberDetails entity, long rowId) {
        // The rowId is ignored because the key is the text contactId, which the entity already
        // holds before insert.
        return entity.getContactId();
    }
    
    @Override
    public String getKey(UCaaSSubscriberDetails entity) {
        // A null entity gives a null key rather than an exception.
        if(entity != null) {
            return entity.getContactId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(UCaaSSubscriberDetails entity) {
        // entity is read without a null check, so it must not be null.
        return entity.getContactId() != null;
    }

    @Override    
    protected final boolean isEntityUpdateable() {
        // Returning true lets the base class refresh an existing entity through the three-argument
        // readEntity.
        return true;
    }

}
