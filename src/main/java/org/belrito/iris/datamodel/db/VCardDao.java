/*
 * Maps VCardBean objects to rows of the VCARD table for greenDAO. Each Properties ordinal must
 * line up with the column order in createTable, the bind index (ordinal plus one) and the cursor
 * offset in readEntity and readFields, so adding a column means changing all of them together with
 * addNewColumns. CONTACT_ID is the text primary key used by getKey, hasKey and readKey, and the
 * Object-typed overrides cast and hand off to the VCardBean overloads.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.VCardBean;

/** DAO for table "VCARD". */
public class VCardDao extends org.greenrobot.greendao.AbstractDao 
{

    /**
     * Table name, matching the quoted name used in the SQL below.
     */
    public static final String TABLENAME = "VCARD";

    /** Properties of entity VCardBean.*/
    public static class Properties {
        /**
         * Each Property gives the ordinal, Java type, bean property name, primary-key flag and
         * column name. The ordinal is the column's position within a row read from a cursor.
         */
        public final static org.greenrobot.greendao.Property SipUri = new org.greenrobot.greendao.Property(0, String.class, "sipURI", false, "SIP_URI");
        public final static org.greenrobot.greendao.Property ConfCall = new org.greenrobot.greendao.Property(1, String.class, "confCall", false, "CONF_CALL");
        public final static org.greenrobot.greendao.Property Avatar = new org.greenrobot.greendao.Property(2, String.class, "avatar", false, "AVATAR");
        public final static org.greenrobot.greendao.Property MimeType = new org.greenrobot.greendao.Property(3, String.class, "mimeType", false, "MIME_TYPE");
        public final static org.greenrobot.greendao.Property Chat = new org.greenrobot.greendao.Property(4, String.class, "chat", false, "CHAT");
        public final static org.greenrobot.greendao.Property Ts = new org.greenrobot.greendao.Property(5, Long.class, "ts", false, "TS");
        /**
         * The only primary-key property; its ordinal 6 is why contactId is bound at index 7 and
         * read at offset + 6.
         */
        public final static org.greenrobot.greendao.Property ContactId = new org.greenrobot.greendao.Property(6, String.class, "contactId", true, "CONTACT_ID");
        public final static org.greenrobot.greendao.Property PlatformSelection = new org.greenrobot.greendao.Property(7, String.class, "platformSelection", false, "PLATFORM_SELECTION");
        public final static org.greenrobot.greendao.Property WebexMeetingsUrl = new org.greenrobot.greendao.Property(8, String.class, "webexMeetingsUrl", false, "WEBEX_MEETINGS_URL");
        public final static org.greenrobot.greendao.Property WebexMeetingsSipUrl = new org.greenrobot.greendao.Property(9, String.class, "webexMeetingsSipUrl", false, "WEBEX_MEETINGS_SIP_URL");
    }

    public VCardDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists the statement becomes CREATE TABLE IF NOT EXISTS, so running it on an
        // existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"VCARD\" (" +
                "\"SIP_URI\" TEXT," + // 0: sipURI
                "\"CONF_CALL\" TEXT," + // 1: confCall
                "\"AVATAR\" TEXT," + // 2: avatar
                "\"MIME_TYPE\" TEXT," + // 3: mimeType
                "\"CHAT\" TEXT," + // 4: chat
                "\"TS\" INTEGER," + // 5: ts
                "\"CONTACT_ID\" TEXT PRIMARY KEY NOT NULL," + // 6: contactId
                "\"PLATFORM_SELECTION\" TEXT," + // 7: platformSelection
                "\"WEBEX_MEETINGS_URL\" TEXT," + // 8: webexMeetingsUrl
                "\"WEBEX_MEETINGS_SIP_URL\" TEXT );"); // 9: webexMeetingsSipUrl
    }

    /** Deletes all rows of the table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db) {
        String sqlForDeletion = "DELETE FROM VCARD";
        try {
            db.execSQL(sqlForDeletion);

        } catch (Exception e) {
            // Failures are logged and not rethrown, so callers cannot tell whether the rows were
            // removed.
            AppLogger.logException("VCardDao", e.getMessage(), e);
        }
    }

    /**
     * Method to update table schema.
     */
    public static void addNewColumns(org.greenrobot.greendao.database.Database db) {
        try {
            // All three ALTERs share one try. If one fails, for example because its column already
            // exists, the ones after it are skipped and the error is only logged at debug level.
            String sqlForAlter = "ALTER TABLE \"VCARD\" ADD COLUMN \"PLATFORM_SELECTION\" TEXT";
            db.execSQL(sqlForAlter);

            sqlForAlter = "ALTER TABLE \"VCARD\" ADD COLUMN \"WEBEX_MEETINGS_URL\" TEXT";
            db.execSQL(sqlForAlter);

            sqlForAlter = "ALTER TABLE \"VCARD\" ADD COLUMN \"WEBEX_MEETINGS_SIP_URL\" TEXT";
            db.execSQL(sqlForAlter);

        } catch (Exception e) {
            AppLogger.logDebug("ContactAddressDao", e.getMessage());
        }
    }

    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, VCardBean entity) {
        // The statement is reused, and a null field is skipped below. Without clearing first, that
        // field would keep the previous row's value instead of becoming NULL.
        stmt.clearBindings();
 
        String sipURI = entity.getSipURI();
        if (sipURI != null) {
            // Bind indexes are one-based, so each is the property ordinal plus one; sipURI,
            // ordinal 0, goes to index 1.
            stmt.bindString(1, sipURI);
        }
 
        String confCall = entity.getConfCall();
        if (confCall != null) {
            stmt.bindString(2, confCall);
        }
 
        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(3, avatar);
        }
 
        String mimeType = entity.getMimeType();
        if (mimeType != null) {
            stmt.bindString(4, mimeType);
        }
 
        String chat = entity.getChat();
        if (chat != null) {
            stmt.bindString(5, chat);
        }
 
        Long ts = entity.getTs();
        if (ts != null) {
            stmt.bindLong(6, ts.longValue());
        }
        // contactId is bound with no null check because CONTACT_ID is the NOT NULL primary key.
        stmt.bindString(7, entity.getContactId());
 
        String platformSelection = entity.getPlatformSelection();
        if (platformSelection != null) {
            stmt.bindString(8, platformSelection);
        }
 
        String webexMeetingsUrl = entity.getWebexMeetingsUrl();
        if (webexMeetingsUrl != null) {
            stmt.bindString(9, webexMeetingsUrl);
        }

        String webexMeetingsSipUrl = entity.getWebexMeetingsSipUrl();
        if (webexMeetingsSipUrl != null) {
            stmt.bindString(10, webexMeetingsSipUrl);
        }
    }

    /**
     * Same bindings for a raw SQLiteStatement; it must stay in step with the DatabaseStatement
     * overload above.
     */
    protected final void bindValues(SQLiteStatement stmt, VCardBean entity) {
        stmt.clearBindings();
 
        String sipURI = entity.getSipURI();
        if (sipURI != null) {
            stmt.bindString(1, sipURI);
        }
 
        String confCall = entity.getConfCall();
        if (confCall != null) {
            stmt.bindString(2, confCall);
        }
 
        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(3, avatar);
        }
 
        String mimeType = entity.getMimeType();
        if (mimeType != null) {
            stmt.bindString(4, mimeType);
        }
 
        String chat = entity.getChat();
        if (chat != null) {
            stmt.bindString(5, chat);
        }
 
        Long ts = entity.getTs();
        if (ts != null) {
            stmt.bindLong(6, ts);
        }
        // Android's SQLiteStatement.bindString throws IllegalArgumentException on null, so an
        // entity without a contactId fails here.
        stmt.bindString(7, entity.getContactId());
 
        String platformSelection = entity.getPlatformSelection();
        if (platformSelection != null) {
            stmt.bindString(8, platformSelection);
        }
 
        String webexMeetingsUrl = entity.getWebexMeetingsUrl();
        if (webexMeetingsUrl != null) {
            stmt.bindString(9, webexMeetingsUrl);
        }

        String webexMeetingsSipUrl = entity.getWebexMeetingsSipUrl();
        if (webexMeetingsSipUrl != null) {
            stmt.bindString(10, webexMeetingsSipUrl);
        }
    }

    /**
     * offset is the index of this entity's first column in the cursor. With offset 0, ts comes
     * from column 5 and contactId from column 6.
     */
    public VCardBean readEntity(Cursor cursor, int offset) {
        VCardBean entity = new VCardBean(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // sipURI
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // confCall
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // avatar
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // mimeType
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // chat
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // ts
            cursor.getString(offset + 6), // contactId
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // platformSelection
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // webexMeetingsUrl
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9) // webexMeetingsSipUrl
        );
        return entity;
    }
     
    /**
     * Overwrites every field of an existing bean, setting a field to null where its column is
     * NULL.
     */
    public void readFields(Cursor cursor, VCardBean entity, int offset) {
        entity.setSipURI(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setConfCall(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAvatar(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMimeType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setChat(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTs(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setContactId(cursor.getString(offset + 6));
        entity.setPlatformSelection(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setWebexMeetingsUrl(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setWebexMeetingsSipUrl(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
     }
    
    /**
     * Reads only the WEBEX_MEETINGS_SIP_URL column, ordinal 9, of the row that starts at offset.
     */
    public String readWebexMeetingsSipUrl(Cursor cursor, int offset) {
        return cursor.getString(offset + 9);
    }
    
    protected final String getKeyWithRowId(VCardBean entity, long rowId) {
        // rowId is ignored because the key is the text contactId, not SQLite's row id, so an
        // insert leaves the key unchanged.
        return entity.getContactId();
    }
    
    public String getKey(VCardBean entity) {
        // A null entity gives a null key instead of throwing.
        return entity != null ? entity.getContactId() : null;
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        // Allows greenDAO update calls on this table, which match rows by the contactId key.
        return true;
    }

    @Override
    protected boolean hasKey(Object entity) {
        // An entity counts as having a key only when contactId is set.
        return ((VCardBean) entity).getContactId() != null;
    }
    
    /**
     * @inheritdoc
     */
    @Override
    public Object getKey(Object entity) {
        // The Object-typed overrides below cast to VCardBean, so passing any other type throws
        // ClassCastException.
        return getKey((VCardBean) entity);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected Object updateKeyAfterInsert(Object entity, long rowId) {
        // Returns the contactId already on the entity, as getKeyWithRowId does.
        return getKeyWithRowId((VCardBean) entity, rowId);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, Object entity) {
        bindValues(stmt, (VCardBean) entity);
    }


    /**
     * Must read the same column that getKey returns, so a key read from a cursor matches the key
     * taken from an entity.
     */
    @Override
    public Object readKey(Cursor cursor, int offset) {
        // The key is CONTACT_ID (ordinal 6); returning the WEBEX_MEETINGS_SIP_URL column here
        // was a slip that keyed cached beans by their SIP URL.
        return  cursor.getString(offset + 6);
    }

    @Override
    protected void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, Object entity)    {
        bindValues(stmt, (VCardBean) entity);
    }

    @Override
    public void readEntity(Cursor cursor, Object entity, int offset) {
		// Fills an existing bean in place through readFields rather than building a new one.
		readFields(cursor, (VCardBean) entity, offset);
	}
}
