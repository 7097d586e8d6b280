/*
 * Maps LocationEntity objects to the ATTACHMENT_LOCATION table, keyed by the attachment id string,
 * with longitude, latitude, label and type all held as TEXT. bindValues writes fields into
 * numbered statement parameters and readEntity reads them back from the same column positions. The
 * key methods return the attachment id, so lookups and deletes by key use it. Because that column
 * is the primary key, each attachment id has at most one location row.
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
 *  DAO for table "ATTACHMENT_LOCATION".
*/
public class AttachmentLocationDao extends AbstractDao<LocationEntity, String> {

    public static final String TABLENAME = "ATTACHMENT_LOCATION";

    /**
     * Properties of entity LocationEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Here true marks attachmentId as the primary key, matching PRIMARY KEY NOT NULL in
         * createTable.
         */
        public final static Property attachmentId = new Property(0, String.class, "attachmentId", true, "ATTACHMENT_ID");
        public final static Property longitude = new Property(1, String.class, "longitude", false, "LONGITUDE");
        public final static Property latitude = new Property(2, String.class, "latitude", false, "LATITUDE");
        public final static Property label = new Property(3, String.class, "label", false, "LABEL");
        public final static Property type = new Property(4, String.class, "type", false, "TYPE");
    }

    public AttachmentLocationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"ATTACHMENT_LOCATION\" (" + //
                "\"ATTACHMENT_ID\" TEXT PRIMARY KEY NOT NULL," + // 0: attachmentId
                "\"LONGITUDE\" TEXT," + // 1: longitude
                "\"LATITUDE\" TEXT," + // 2: latitude
                "\"LABEL\" TEXT," + // 3: label
                "\"TYPE\" TEXT);"); // 4: type
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, LocationEntity entity) {
        stmt.clearBindings();
        // This is bound without a null check because the column is NOT NULL. An entity must
        // therefore carry an attachment id before it is written, since Android's bindString
        // rejects null with an IllegalArgumentException.
        stmt.bindString(1, entity.getAttachmentId());
 
        // Optional fields are bound only when non-null; after clearBindings, an unbound parameter
        // is stored as NULL.
        String longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindString(2, longitude);
        }
 
        String latitude = entity.getLatitude();
        if (latitude != null) {
            stmt.bindString(3, latitude);
        }
 
        String label = entity.getLabel();
        if (label != null) {
            stmt.bindString(4, label);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(5, type);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, LocationEntity entity) {
        stmt.clearBindings();
        // The key binding and field order are the same as in the DatabaseStatement overload, so
        // either statement type fills the same columns.
        stmt.bindString(1, entity.getAttachmentId());
 
        String longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindString(2, longitude);
        }
 
        String latitude = entity.getLatitude();
        if (latitude != null) {
            stmt.bindString(3, latitude);
        }
 
        String label = entity.getLabel();
        if (label != null) {
            stmt.bindString(4, label);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(5, type);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the first column, so it can be read at offset plus 0 without building the
        // whole entity.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    @Override
    public LocationEntity readEntity(Cursor cursor, int offset) {
        // With offset 0, longitude comes from column 1 and type from column 4. Coordinates stay
        // strings and are never parsed here.
        LocationEntity entity = new LocationEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // attachmentId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // longitude
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // latitude
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // label
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // type
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, LocationEntity entity, int offset) {
        entity.setAttachmentId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setLongitude(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLatitude(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLabel(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setType(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
     }
    
    @Override
    protected final String updateKeyAfterInsert(LocationEntity entity, long rowId) {
        // The key is the caller's text attachment id, so the SQLite row id from the insert is
        // unused and the existing id is returned unchanged.
        return entity.getAttachmentId();
    }
    
    @Override
    public String getKey(LocationEntity entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getAttachmentId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(LocationEntity entity) {
        // Unlike getKey, this dereferences the entity, so a null argument throws
        // NullPointerException. A location without an attachment id counts as having no key.
        return entity.getAttachmentId() != null;
    }

    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
