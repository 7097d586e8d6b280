/*
 * Maps MessageBean objects to rows of the MESSAGE table for greenDAO, and maps rows back to
 * objects. createTable defines fourteen columns, and the Properties constants give each column its
 * 0-based ordinal. bindValues writes an entity into a prepared statement at ordinal plus one, and
 * the readEntity methods read a cursor row in the same order, starting at a given offset. The text
 * msgId column is the primary key, so getKey, readKey and updateKeyAfterInsert return it rather
 * than the SQLite rowid. Column order must agree across all of these methods, so adding or moving
 * a column means changing every one of them together.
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
 *  DAO for table "MESSAGE".
*/
public class MessageDao extends AbstractDao<MessageBean, String> {

    /**
     * Table name used by the CREATE TABLE statement below; the two must match.
     */
    public static final String TABLENAME = "MESSAGE";

    /**
     * Properties of entity MessageBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column ordinal that readEntity adds to its offset, and true
         * marks msgId as the primary key, the only property so marked here.
         */
        public final static Property msgId = new Property(0, String.class, "msgId", true, "MSG_ID");
        public final static Property windowId = new Property(1, String.class, "windowId", false, "WINDOW_ID");
        public final static Property type = new Property(2, String.class, "type", false, "TYPE");
        public final static Property to = new Property(3, String.class, "to", false, "TO");
        public final static Property from = new Property(4, String.class, "from", false, "FROM");
        public final static Property lang = new Property(5, String.class, "lang", false, "LANG");
        public final static Property body = new Property(6, String.class, "body", false, "BODY");
        public final static Property participant = new Property(7, String.class, "participant", false, "PARTICIPANT");
        /**
         * msgStatus is an Integer in the entity and an INTEGER column, read back with getInt.
         */
        public final static Property msgStatus = new Property(8, Integer.class, "msgStatus", false, "MSG_STATUS");
        /**
         * isSender is stored as INTEGER 1 or 0, since SQLite has no boolean column type.
         */
        public final static Property isSender = new Property(9, Boolean.class, "isSender", false, "IS_SENDER");
        public final static Property guestFirst = new Property(10, String.class, "guestFirst", false, "GUEST_FIRST");
        public final static Property guestLast = new Property(11, String.class, "guestLast", false, "GUEST_LAST");
        /**
         * Timestamps are kept as Long values in INTEGER columns.
         */
        public final static Property createdTs = new Property(12, Long.class, "createdTs", false, "CREATED_TS");
        public final static Property updatedTs = new Property(13, Long.class, "updatedTs", false, "UPDATED_TS");
    }

    /**
     * Kept so attachEntity can hand the session to each entity this DAO loads or inserts.
     */
    private DaoSession daoSession;

    public MessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it on
        // a database that already has the table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every name is double-quoted, which is required for TO and FROM because they are SQL
        // keywords.
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE\" (" + //
                "\"MSG_ID\" TEXT PRIMARY KEY NOT NULL," + // 0: msgId
                "\"WINDOW_ID\" TEXT," + // 1: windowId
                "\"TYPE\" TEXT," + // 2: type
                "\"TO\" TEXT," + // 3: to
                "\"FROM\" TEXT," + // 4: from
                "\"LANG\" TEXT," + // 5: lang
                "\"BODY\" TEXT," + // 6: body
                "\"PARTICIPANT\" TEXT," + // 7: participant
                "\"MSG_STATUS\" INTEGER," + // 8: msgStatus
                "\"IS_SENDER\" INTEGER," + // 9: isSender
                "\"GUEST_FIRST\" TEXT," + // 10: guestFirst
                "\"GUEST_LAST\" TEXT," + // 11: guestLast
                "\"CREATED_TS\" INTEGER," + // 12: createdTs
                "\"UPDATED_TS\" INTEGER);"); // 13: updatedTs
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, MessageBean entity) {
        // Statements are reused between entities, so bindings are cleared first; each null field
        // below is then skipped and stays NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
        // msgId is bound without a null check, so it must be set before insert; the column is NOT
        // NULL and Android's bindString rejects null with an IllegalArgumentException.
        stmt.bindString(1, entity.getMsgId());
 
        String windowId = entity.getWindowId();
        if (windowId != null) {
            // Bind indices are 1-based, one more than the Properties ordinal: windowId has ordinal
            // 1 and binds at 2.
            stmt.bindString(2, windowId);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }
 
        String to = entity.getTo();
        if (to != null) {
            stmt.bindString(4, to);
        }
 
        String from = entity.getFrom();
        if (from != null) {
            stmt.bindString(5, from);
        }
 
        String lang = entity.getLang();
        if (lang != null) {
            stmt.bindString(6, lang);
        }
 
        String body = entity.getBody();
        if (body != null) {
            stmt.bindString(7, body);
        }
 
        String participant = entity.getParticipant();
        if (participant != null) {
            stmt.bindString(8, participant);
        }
 
        Integer msgStatus = entity.getMsgStatus();
        if (msgStatus != null) {
            stmt.bindLong(9, msgStatus);
        }
 
        Boolean isSender = entity.isSender();
        if (isSender != null) {
            // true binds 1 and false binds 0; a null isSender leaves the column NULL, which reads
            // back as null, not false.
            stmt.bindLong(10, isSender ? 1L: 0L);
        }
 
        String guestFirst = entity.getGuestFirst();
        if (guestFirst != null) {
            stmt.bindString(11, guestFirst);
        }
 
        String guestLast = entity.getGuestLast();
        if (guestLast != null) {
            stmt.bindString(12, guestLast);
        }
 
        Long createdTs = entity.getCreatedTs();
        if (createdTs != null) {
            stmt.bindLong(13, createdTs);
        }
 
        Long updatedTs = entity.getUpdatedTs();
        if (updatedTs != null) {
            // updatedTs takes the 14th and last bind slot, matching ordinal 13.
            stmt.bindLong(14, updatedTs);
        }
    }

    /**
     * Same binding as the DatabaseStatement overload, but for a plain Android SQLiteStatement;
     * both must keep the same indices and null handling.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, MessageBean entity) {
        stmt.clearBindings();
        stmt.bindString(1, entity.getMsgId());
 
        String windowId = entity.getWindowId();
        if (windowId != null) {
            stmt.bindString(2, windowId);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }
 
        String to = entity.getTo();
        if (to != null) {
            stmt.bindString(4, to);
        }
 
        String from = entity.getFrom();
        if (from != null) {
            stmt.bindString(5, from);
        }
 
        String lang = entity.getLang();
        if (lang != null) {
            stmt.bindString(6, lang);
        }
 
        String body = entity.getBody();
        if (body != null) {
            stmt.bindString(7, body);
        }
 
        String participant = entity.getParticipant();
        if (participant != null) {
            stmt.bindString(8, participant);
        }
 
        Integer msgStatus = entity.getMsgStatus();
        if (msgStatus != null) {
            stmt.bindLong(9, msgStatus);
        }
 
        Boolean isSender = entity.isSender();
        if (isSender != null) {
            stmt.bindLong(10, isSender ? 1L: 0L);
        }
 
        String guestFirst = entity.getGuestFirst();
        if (guestFirst != null) {
            stmt.bindString(11, guestFirst);
        }
 
        String guestLast = entity.getGuestLast();
        if (guestLast != null) {
            stmt.bindString(12, guestLast);
        }
 
        Long createdTs = entity.getCreatedTs();
        if (createdTs != null) {
            stmt.bindLong(13, createdTs);
        }
 
        Long updatedTs = entity.getUpdatedTs();
        if (updatedTs != null) {
            stmt.bindLong(14, updatedTs);
        }
    }

    @Override
    protected final void attachEntity(MessageBean entity) {
        // The base class registers the entity first, and then the entity receives the session held
        // by this DAO.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the first column, so it sits at offset itself; a NULL there gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    @Override
    public MessageBean readEntity(Cursor cursor, int offset) {
        // The offset is the index of this entity's first column in the cursor row, so all fourteen
        // reads shift together. The argument order must match the MessageBean constructor.
        // isSender is read as getShort != 0, so any non-zero stored value, for example 2, reads as
        // true.
        MessageBean entity = new MessageBean( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // msgId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // windowId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // type
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // to
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // from
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // lang
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // body
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // participant
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // msgStatus
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // isSender
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // guestFirst
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // guestLast
            cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12), // createdTs
            cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13) // updatedTs
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, MessageBean entity, int offset) {
        // Fills an existing entity instead of building a new one, so every field is overwritten,
        // with null wherever the column is NULL.
        entity.setMsgId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setWindowId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTo(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setFrom(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setLang(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setBody(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setParticipant(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setMsgStatus(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setIsSender(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setGuestFirst(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setGuestLast(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setCreatedTs(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
        entity.setUpdatedTs(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
     }
    
    @Override
    protected final String updateKeyAfterInsert(MessageBean entity, long rowId) {
        // The rowId from SQLite is ignored because the key is the text msgId, which the entity
        // already holds before insert.
        return entity.getMsgId();
    }
    
    @Override
    public String getKey(MessageBean entity) {
        // A null entity gives a null key rather than an exception.
        if(entity != null) {
            return entity.getMsgId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(MessageBean entity) {
        // Unlike getKey, this reads entity without a null check, so entity must not be null.
        return entity.getMsgId() != null;
    }

    @Override    
    protected final boolean isEntityUpdateable() {
        // Returning true lets the base class refresh an existing entity through the three-argument
        // readEntity.
        return true;
    }

}
