/*
 * Stores FileMetadata records in the AVATAR table, keyed by a text key, with path and MIME type as
 * TEXT and size and timestamp as INTEGER. Field values flow into numbered statement parameters
 * through bindValues and back out of cursor columns through readEntity, both using the same
 * positions. The key methods expose the key string for lookups by key. Size and timestamp are
 * boxed Long values, so a NULL column stays null instead of turning into zero.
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
 *  DAO for table "AVATAR".
*/
public class AvatarDao extends AbstractDao<FileMetadata, String> {

    public static final String TABLENAME = "AVATAR";

    /**
     * Properties of entity FileMetadata.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Here true marks key as the primary key; its ordinal 0 is why readKey reads column offset
         * plus 0.
         */
        public final static Property key = new Property(0, String.class, "key", true, "KEY");
        public final static Property path = new Property(1, String.class, "path", false, "PATH");
        public final static Property mimeType = new Property(2, String.class, "mimeType", false, "MIME_TYPE");
        /**
         * Long.class maps to an INTEGER column, which is written with bindLong and read with
         * getLong.
         */
        public final static Property size = new Property(3, Long.class, "size", false, "SIZE");
        public final static Property timestamp = new Property(4, Long.class, "timestamp", false, "TIMESTAMP");
    }

    public AvatarDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"AVATAR\" (" + //
                "\"KEY\" TEXT PRIMARY KEY NOT NULL," + // 0: key
                "\"PATH\" TEXT," + // 1: path
                "\"MIME_TYPE\" TEXT," + // 2: mimeType
                "\"SIZE\" INTEGER," + // 3: size
                "\"TIMESTAMP\" INTEGER);"); // 4: timestamp
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, FileMetadata entity) {
        stmt.clearBindings();
        // This is bound without a null check, so a FileMetadata must have its key set before a
        // write. bindString rejects null with an IllegalArgumentException, and the column is NOT
        // NULL anyway.
        stmt.bindString(1, entity.getKey());
 
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(2, path);
        }
 
        String mimeType = entity.getMimeType();
        if (mimeType != null) {
            stmt.bindString(3, mimeType);
        }
 
        // The boxed Long is checked before it is unboxed into bindLong, which takes a primitive
        // long; unboxing a null would throw NullPointerException.
        Long size = entity.getSize();
        if (size != null) {
            stmt.bindLong(4, size);
        }
 
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(5, timestamp);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, FileMetadata entity) {
        stmt.clearBindings();
        // The order is the same as in the DatabaseStatement overload: key at 1, path 2, MIME type
        // 3, size 4, timestamp 5.
        stmt.bindString(1, entity.getKey());
 
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(2, path);
        }
 
        String mimeType = entity.getMimeType();
        if (mimeType != null) {
            stmt.bindString(3, mimeType);
        }
 
        Long size = entity.getSize();
        if (size != null) {
            stmt.bindLong(4, size);
        }
 
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(5, timestamp);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    @Override
    public FileMetadata readEntity(Cursor cursor, int offset) {
        // isNull is checked before getLong so that a NULL size or timestamp comes back as null
        // rather than a number, keeping "unknown" apart from a stored 0.
        FileMetadata entity = new FileMetadata( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // key
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // path
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // mimeType
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // size
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4) // timestamp
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, FileMetadata entity, int offset) {
        entity.setKey(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setPath(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMimeType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSize(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setTimestamp(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
     }
    
    @Override
    protected final String updateKeyAfterInsert(FileMetadata entity, long rowId) {
        // The key is the caller's text value, so the insert's row id is ignored and the entity's
        // own key is returned.
        return entity.getKey();
    }
    
    @Override
    public String getKey(FileMetadata entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getKey();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(FileMetadata entity) {
        // This dereferences the entity, so it expects a non-null argument; an entity whose key is
        // null reports no key.
        return entity.getKey() != null;
    }

    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
