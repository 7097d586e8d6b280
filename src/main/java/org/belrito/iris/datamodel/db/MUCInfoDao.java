/*
 * Stores MUCInfo records in the MUCINFO table, a twenty-column table with no primary key. Rows are
 * written through greenDAO's insert path via bindValues and read back whole through the
 * constructing readEntity. No single row can be addressed by key, so readKey, getKey and
 * updateKeyAfterInsert all yield null, hasKey is false, and the in-place refresh overload throws.
 * addNewColumns brings a table made without the last five columns up to the layout createTable
 * produces.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.belrito.android.log.AppLogger;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 *  DAO for table "MUCINFO".
*/
public class MUCInfoDao extends AbstractDao<MUCInfo, Void> {

    public static final String TABLENAME = "MUCINFO";

    /**
     * Properties of entity MUCInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Not a key, as the false flag shows; no property of this entity is, which is why the
         * DAO's key type is Void.
         */
        public final static Property roomJid = new Property(0, String.class, "roomJid", false, "ROOM_JID");
        public final static Property mucInfoType = new Property(1, Integer.class, "mucInfoType", false, "MUC_INFO_TYPE");
        public final static Property participantNick = new Property(2, String.class, "participantNick", false, "PARTICIPANT_NICK");
        public final static Property firstName = new Property(3, String.class, "firstName", false, "FIRST_NAME");
        public final static Property lastName = new Property(4, String.class, "lastName", false, "LAST_NAME");
        public final static Property role = new Property(5, String.class, "role", false, "ROLE");
        public final static Property phoneId = new Property(6, String.class, "phoneId", false, "PHONE_ID");
        public final static Property action = new Property(7, String.class, "action", false, "ACTION");
        public final static Property pnId = new Property(8, String.class, "pnId", false, "PN_ID");
        public final static Property guestJID = new Property(9, String.class, "guestJID", false, "GUEST_JID");
        /**
         * Long rather than Integer, so the value is bound and read as a 64-bit integer; createdTs
         * at ordinal 14 is handled the same way.
         */
        public final static Property timeout = new Property(10, Long.class, "timeout", false, "TIMEOUT");
        public final static Property iqId = new Property(11, String.class, "iqId", false, "IQ_ID");
        public final static Property inviterJid = new Property(12, String.class, "inviterJid", false, "INVITER_JID");
        public final static Property participant = new Property(13, String.class, "participant", false, "PARTICIPANT");
        public final static Property createdTs = new Property(14, Long.class, "createdTs", false, "CREATED_TS");
        public final static Property status = new Property(15, String.class, "status", false, "STATUS");
        /**
         * The only primitive property: it cannot be null, matching the NOT NULL column and the
         * unconditional bind and read at index 16.
         */
        public final static Property errorCode = new Property(16, int.class, "errorCode", false, "ERROR_CODE");
        public final static Property errorType = new Property(17, String.class, "errorType", false, "ERROR_TYPE");
        public final static Property mucKey = new Property(18, String.class, "mucKey", false, "MUC_KEY");
        public final static Property participants = new Property(19, String.class, "participants", false, "PARTICIPANTS");
    }

    /**
     * No session is kept, since attachEntity is not overridden here and entities are not given
     * one.
     */
    public MUCInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order must match the Properties ordinals; with no primary key column, SQLite's
        // hidden rowid is the only row identity.
        db.execSQL("CREATE TABLE " + constraint + "\"MUCINFO\" (" + //
                "\"ROOM_JID\" TEXT," + // 0: roomJid
                "\"MUC_INFO_TYPE\" INTEGER," + // 1: mucInfoType
                "\"PARTICIPANT_NICK\" TEXT," + // 2: participantNick
                "\"FIRST_NAME\" TEXT," + // 3: firstName
                "\"LAST_NAME\" TEXT," + // 4: lastName
                "\"ROLE\" TEXT," + // 5: role
                "\"PHONE_ID\" TEXT," + // 6: phoneId
                "\"ACTION\" TEXT," + // 7: action
                "\"PN_ID\" TEXT," + // 8: pnId
                "\"GUEST_JID\" TEXT," + // 9: guestJID
                "\"TIMEOUT\" INTEGER," + // 10: timeout
                "\"IQ_ID\" TEXT," + // 11: iqId
                "\"INVITER_JID\" TEXT," + // 12: inviterJid
                "\"PARTICIPANT\" TEXT," + // 13: participant
                "\"CREATED_TS\" INTEGER," + // 14: createdTs
                "\"STATUS\" TEXT," + // 15: status
                "\"ERROR_CODE\" INTEGER NOT NULL," + // 16: errorCode
                "\"ERROR_TYPE\" TEXT," + // 17: errorType
                "\"MUC_KEY\" TEXT," + // 18: mucKey
                "\"PARTICIPANTS\" TEXT);"); // 19: participants
    }

    /** Adds the columns of schema 8 to a table created before them; each column on its own. */
    public static void addNewColumns(Database db) {
        // ALTER TABLE ADD COLUMN accepts NOT NULL only with a non-null default, so existing rows
        // get errorCode 0.
        String[] columns = {"\"STATUS\" TEXT", "\"ERROR_CODE\" INTEGER NOT NULL DEFAULT 0", "\"ERROR_TYPE\" TEXT",
                "\"MUC_KEY\" TEXT", "\"PARTICIPANTS\" TEXT"};
        for (String column : columns) {
            // Each column gets its own statement and try, so a column that already exists fails
            // only its own ALTER; the rest are still added, and a second run leaves the table
            // unchanged.
            try {
                db.execSQL("ALTER TABLE \"MUCINFO\" ADD COLUMN " + column);
            } catch (Exception e) {
                // Failures are only logged at debug level; the method returns normally either way.
                AppLogger.logDebug("MUCInfoDao", e.getMessage());
            }
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, MUCInfo entity) {
        // Clearing first makes every skipped nullable field bind as NULL rather than as a value
        // left from an earlier row on this reused statement.
        stmt.clearBindings();
 
        // The bind index is ordinal plus one: roomJid, ordinal 0, goes to parameter 1.
        String roomJid = entity.getRoomJid();
        if (roomJid != null) {
            stmt.bindString(1, roomJid);
        }
 
        // mucInfoType is a boxed Integer, so a null type is stored as NULL rather than 0.
        Integer mucInfoType = entity.getMucInfoType();
        if (mucInfoType != null) {
            stmt.bindLong(2, mucInfoType);
        }
 
        String participantNick = entity.getParticipantNick();
        if (participantNick != null) {
            stmt.bindString(3, participantNick);
        }
 
        String firstName = entity.getFirstName();
        if (firstName != null) {
            stmt.bindString(4, firstName);
        }
 
        String lastName = entity.getLastName();
        if (lastName != null) {
            stmt.bindString(5, lastName);
        }
 
        String role = entity.getRole();
        if (role != null) {
            stmt.bindString(6, role);
        }
 
        String phoneId = entity.getPhoneId();
        if (phoneId != null) {
            stmt.bindString(7, phoneId);
        }
 
        String action = entity.getAction();
        if (action != null) {
            stmt.bindString(8, action);
        }
 
        String pnId = entity.getPnId();
        if (pnId != null) {
            stmt.bindString(9, pnId);
        }
 
        String guestJID = entity.getGuestJID();
        if (guestJID != null) {
            stmt.bindString(10, guestJID);
        }
 
        // Boxed Long bound as a 64-bit integer; null leaves the column NULL.
        Long timeout = entity.getTimeout();
        if (timeout != null) {
            stmt.bindLong(11, timeout);
        }
 
        String iqId = entity.getIqId();
        if (iqId != null) {
            stmt.bindString(12, iqId);
        }
 
        String inviterJid = entity.getInviterJid();
        if (inviterJid != null) {
            stmt.bindString(13, inviterJid);
        }
 
        String participant = entity.getParticipant();
        if (participant != null) {
            stmt.bindString(14, participant);
        }
 
        Long createdTs = entity.getCreatedTs();
        if (createdTs != null) {
            stmt.bindLong(15, createdTs);
        }
 
        // status and the four columns after it are the ones addNewColumns adds to older tables;
        // this statement's parameters 16 to 20 require those columns to exist.
        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(16, status);
        }
        // Bound with no null check: getErrorCode yields a primitive int and the column is NOT
        // NULL.
        stmt.bindLong(17, entity.getErrorCode());
 
        String errorType = entity.getErrorType();
        if (errorType != null) {
            stmt.bindString(18, errorType);
        }
 
        String mucKey = entity.getMucKey();
        if (mucKey != null) {
            stmt.bindString(19, mucKey);
        }
 
        String participants = entity.getParticipants();
        if (participants != null) {
            stmt.bindString(20, participants);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, MUCInfo entity) {
        stmt.clearBindings();
 
        String roomJid = entity.getRoomJid();
        if (roomJid != null) {
            stmt.bindString(1, roomJid);
        }
 
        Integer mucInfoType = entity.getMucInfoType();
        if (mucInfoType != null) {
            stmt.bindLong(2, mucInfoType);
        }
 
        String participantNick = entity.getParticipantNick();
        if (participantNick != null) {
            stmt.bindString(3, participantNick);
        }
 
        String firstName = entity.getFirstName();
        if (firstName != null) {
            stmt.bindString(4, firstName);
        }
 
        String lastName = entity.getLastName();
        if (lastName != null) {
            stmt.bindString(5, lastName);
        }
 
        String role = entity.getRole();
        if (role != null) {
            stmt.bindString(6, role);
        }
 
        String phoneId = entity.getPhoneId();
        if (phoneId != null) {
            stmt.bindString(7, phoneId);
        }
 
        String action = entity.getAction();
        if (action != null) {
            stmt.bindString(8, action);
        }
 
        String pnId = entity.getPnId();
        if (pnId != null) {
            stmt.bindString(9, pnId);
        }
 
        String guestJID = entity.getGuestJID();
        if (guestJID != null) {
            stmt.bindString(10, guestJID);
        }
 
        Long timeout = entity.getTimeout();
        if (timeout != null) {
            stmt.bindLong(11, timeout);
        }
 
        String iqId = entity.getIqId();
        if (iqId != null) {
            stmt.bindString(12, iqId);
        }
 
        String inviterJid = entity.getInviterJid();
        if (inviterJid != null) {
            stmt.bindString(13, inviterJid);
        }
 
        String participant = entity.getParticipant();
        if (participant != null) {
            stmt.bindString(14, participant);
        }
 
        Long createdTs = entity.getCreatedTs();
        if (createdTs != null) {
            stmt.bindLong(15, createdTs);
        }
 
        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(16, status);
        }
        // As in the other overload, errorCode is always bound, so this parameter is never left
        // NULL.
        stmt.bindLong(17, entity.getErrorCode());
 
        String errorType = entity.getErrorType();
        if (errorType != null) {
            stmt.bindString(18, errorType);
        }
 
        String mucKey = entity.getMucKey();
        if (mucKey != null) {
            stmt.bindString(19, mucKey);
        }
 
        String participants = entity.getParticipants();
        if (participants != null) {
            stmt.bindString(20, participants);
        }
    }

    @Override
    public Void readKey(Cursor cursor, int offset) {
        // With no primary key there is nothing to read.
        return null;
    }    

    @Override
    public MUCInfo readEntity(Cursor cursor, int offset) {
        // The constructor takes the first nineteen columns, ordinals 0 to 18, with errorCode read
        // without a null check. participants, column 19, is set afterwards through its setter.
        MUCInfo entity = new MUCInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // roomJid
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // mucInfoType
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // participantNick
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // firstName
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // lastName
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // role
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // phoneId
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // action
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // pnId
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // guestJID
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // timeout
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // iqId
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // inviterJid
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // participant
            cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14), // createdTs
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // status
            cursor.getInt(offset + 16), // errorCode
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // errorType
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18) // mucKey
        );
        // With offset 0 this reads cursor column 19; a NULL there leaves participants null.
        entity.setParticipants(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, MUCInfo entity, int offset) {
        // Any call, such as a greenDAO refresh, ends in this exception; entities are only built
        // through the constructing overload.
        throw new UnsupportedOperationException("MUCINFO rows have no key and are not refreshed in place");
     }
    
    @Override
    protected final Void updateKeyAfterInsert(MUCInfo entity, long rowId) {
        return null;
    }
    
    @Override
    public Void getKey(MUCInfo entity) {
        // Returns null even for a stored row, so greenDAO never has a key for these entities.
        return null;
    }

    @Override
    public boolean hasKey(MUCInfo entity) {
        // no primary key: rows are found and removed by column values
        return false;
    }

    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
