/*
 * Maps AttachmentDataRecord objects to rows of an eight-column ATTACHMENT_DATA table whose columns
 * are all TEXT and which has no primary key, so the key type is Void. Writes pass through the two
 * bindValues overloads, which copy fields into statement parameters in column order, and reads
 * pass through readEntity, which copies cursor columns back in that same order. With no key, a row
 * cannot be loaded or refreshed by id here; the custom lookup finds a row by attachment id
 * together with resolution type instead.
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
 *  DAO for table "ATTACHMENT_DATA".
*/
public class AttachmentDataDao extends AbstractDao<AttachmentDataRecord, Void> {

    /**
     * The same name is spelled out again inside the SQL of createTable, so renaming the table
     * means changing both places.
     */
    public static final String TABLENAME = "ATTACHMENT_DATA";

    /**
     * Properties of entity AttachmentDataRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument of each Property is its column ordinal: it fixes the cursor column
         * read at offset plus ordinal and the statement parameter at ordinal plus one. false marks
         * that the column is not a primary key, and no column here is one.
         */
        public final static Property attachmentId = new Property(0, String.class, "attachmentId", false, "ATTACHMENT_ID");
        public final static Property url = new Property(1, String.class, "url", false, "URL");
        public final static Property urlExpiry = new Property(2, String.class, "urlExpiry", false, "URL_EXPIRY");
        public final static Property key = new Property(3, String.class, "key", false, "KEY");
        public final static Property type = new Property(4, String.class, "type", false, "TYPE");
        public final static Property size = new Property(5, String.class, "size", false, "SIZE");
        public final static Property checksum = new Property(6, String.class, "checksum", false, "CHECKSUM");
        public final static Property resolutionType = new Property(7, String.class, "resolutionType", false, "RESOLUTION_TYPE");
    }

    public AttachmentDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it
        // against a database that already has the table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"ATTACHMENT_DATA\" (" + //
                "\"ATTACHMENT_ID\" TEXT," + // 0: attachmentId
                "\"URL\" TEXT," + // 1: url
                "\"URL_EXPIRY\" TEXT," + // 2: urlExpiry
                "\"KEY\" TEXT," + // 3: key
                "\"TYPE\" TEXT," + // 4: type
                "\"SIZE\" TEXT," + // 5: size
                "\"CHECKSUM\" TEXT," + // 6: checksum
                "\"RESOLUTION_TYPE\" TEXT);"); // 7: resolutionType
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, AttachmentDataRecord entity) {
        // Statements are reused from one entity to the next, so bindings are cleared first. A null
        // field then leaves its parameter unbound, which SQLite stores as NULL, instead of keeping
        // the previous entity's value.
        stmt.clearBindings();
 
        String attachmentId = entity.getAttachmentId();
        if (attachmentId != null) {
            // Parameter indices start at 1 while ordinals start at 0, so attachmentId (ordinal 0)
            // binds at 1 and resolutionType (ordinal 7) binds at 8.
            stmt.bindString(1, attachmentId);
        }
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(2, url);
        }
 
        String urlExpiry = entity.getUrlExpiry();
        if (urlExpiry != null) {
            stmt.bindString(3, urlExpiry);
        }
 
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(4, key);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(5, type);
        }
 
        String size = entity.getSize();
        if (size != null) {
            stmt.bindString(6, size);
        }
 
        String checksum = entity.getChecksum();
        if (checksum != null) {
            stmt.bindString(7, checksum);
        }
 
        String resolutionType = entity.getResolutionType();
        if (resolutionType != null) {
            stmt.bindString(8, resolutionType);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, AttachmentDataRecord entity) {
        // This binds exactly as the DatabaseStatement overload does, but for a plain Android
        // SQLiteStatement. Both overloads must keep the same order, or inserts through one path
        // would put values into the wrong columns.
        stmt.clearBindings();
 
        String attachmentId = entity.getAttachmentId();
        if (attachmentId != null) {
            stmt.bindString(1, attachmentId);
        }
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(2, url);
        }
 
        String urlExpiry = entity.getUrlExpiry();
        if (urlExpiry != null) {
            stmt.bindString(3, urlExpiry);
        }
 
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(4, key);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(5, type);
        }
 
        String size = entity.getSize();
        if (size != null) {
            stmt.bindString(6, size);
        }
 
        String checksum = entity.getChecksum();
        if (checksum != null) {
            stmt.bindString(7, checksum);
        }
 
        String resolutionType = entity.getResolutionType();
        if (resolutionType != null) {
            stmt.bindString(8, resolutionType);
        }
    }

    @Override
    public Void readKey(Cursor cursor, int offset) {
        // With no key column there is nothing to read, so every row yields a null key.
        return null;
    }    

    @Override
    public AttachmentDataRecord readEntity(Cursor cursor, int offset) {
        // Columns are read at offset plus ordinal, so the entity can come from the middle of a
        // wider cursor: with offset 3, url is read from column 4 and resolutionType from column
        // 10. A NULL column becomes a null field.
        AttachmentDataRecord entity = new AttachmentDataRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // attachmentId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // url
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // urlExpiry
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // key
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // type
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // size
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // checksum
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // resolutionType
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, AttachmentDataRecord entity, int offset) {
        // This refills an existing object in place, using the same column positions as the
        // constructor path.
        entity.setAttachmentId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setUrl(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUrlExpiry(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setKey(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setType(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setSize(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setChecksum(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setResolutionType(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
     }
    
    @Override
    protected final Void updateKeyAfterInsert(AttachmentDataRecord entity, long rowId) {
        // The row id that SQLite returns from the insert is ignored, because the entity has no key
        // field to receive it.
        return null;
    }
    
    @Override
    public Void getKey(AttachmentDataRecord entity) {
        return null;
    }

    @Override
    public boolean hasKey(AttachmentDataRecord entity) {
        // no primary key: rows are found and removed by column values
        return false;
    }

    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /** The rendition of an attachment with the given resolution type (null for the upload record). */
    public AttachmentDataRecord findByAttachmentId(String attachmentId, String resolutionType) {
        org.greenrobot.greendao.query.QueryBuilder<AttachmentDataRecord> queryBuilder = queryBuilder();
        // A null resolutionType becomes IS NULL because an SQL equality test against NULL never
        // matches. For example, ("a1", null) finds only the a1 row whose RESOLUTION_TYPE is NULL.
        queryBuilder.where(Properties.attachmentId.eq(attachmentId),
                resolutionType == null ? Properties.resolutionType.isNull() : Properties.resolutionType.eq(resolutionType));
        // At most one row is fetched and no ordering is set, so if several rows share both values,
        // this query does not fix which one comes back. No match returns null.
        java.util.List<AttachmentDataRecord> list = queryBuilder.limit(1).list();
        return list.isEmpty() ? null : list.get(0);
    }

}
