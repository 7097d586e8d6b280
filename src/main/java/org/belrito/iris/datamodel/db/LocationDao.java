/*
 * Maps Location2 entities to the "Location" table, with a Long key stored in _id. Inserts and
 * updates go through bindValues, and reads go through readKey and readEntity at a cursor column
 * offset. After an insert, updateKeyAfterInsert copies the row id that SQLite assigned back into
 * the entity, so getKey and hasKey then identify the row for later updates and deletes. Property
 * indices, column order in createTable, bind positions (index plus one) and cursor offsets must
 * all stay aligned.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

public class LocationDao extends org.greenrobot.greendao.AbstractDao<Location2, Long> {

    public static final String TABLENAME = "Location";

    /**
     * Properties of entity Location.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The only primary-key property; it maps to the _id column.
         */
        public final static org.greenrobot.greendao.Property id = new org.greenrobot.greendao.Property(0, Long.class, "id", true, "_id");
        public final static org.greenrobot.greendao.Property label = new org.greenrobot.greendao.Property(1, String.class, "label", false, "LABEL");
        public final static org.greenrobot.greendao.Property timezoneId = new org.greenrobot.greendao.Property(2, String.class, "timezoneId", false, "TIMEZONE_ID");
        /**
         * Declared Integer, so it is written with bindLong and read back with getInt.
         */
        public final static org.greenrobot.greendao.Property offset = new org.greenrobot.greendao.Property(3, Integer.class, "offset", false, "OFFSET");
        public final static org.greenrobot.greendao.Property lastusedTS = new org.greenrobot.greendao.Property(4, Long.class, "lastusedTS", false, "LASTUSED_TS");
    }


    public LocationDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Because "_id" is INTEGER PRIMARY KEY, SQLite treats it as the rowid, and an insert with
        // a NULL id gets a newly assigned value.
        db.execSQL("CREATE TABLE " + constraint + "\"Location\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"LABEL\" TEXT," + // 1: label
                "\"TIMEZONE_ID\" TEXT," + // 2: timezoneId
                "\"OFFSET\" INTEGER," + // 3: offset
                "\"LASTUSED_TS\" INTEGER);"); // 4: lastusedTS
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, Location2 entity) {
        // Clearing first makes every null field skipped below go in as SQL NULL, including a null
        // id, which lets SQLite pick the rowid.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String label = entity.getLabel();
        if (label != null) {
            stmt.bindString(2, label);
        }
 
        String timezoneId = entity.getTimezoneId();
        if (timezoneId != null) {
            stmt.bindString(3, timezoneId);
        }
 
        Integer offset = entity.getOffset();
        if (offset != null) {
            // The Integer offset is widened to long for binding.
            stmt.bindLong(4, offset);
        }
 
        // The getter getLastUsedTs feeds the lastusedTS property and the LASTUSED_TS column.
        Long lastusedTS = entity.getLastUsedTs();
        if (lastusedTS != null) {
            stmt.bindLong(5, lastusedTS);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Location2 entity) {
        // Same binding as the DatabaseStatement overload; keep the two in step.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String label = entity.getLabel();
        if (label != null) {
            stmt.bindString(2, label);
        }
 
        String timezoneId = entity.getTimezoneId();
        if (timezoneId != null) {
            stmt.bindString(3, timezoneId);
        }
 
        Integer offset = entity.getOffset();
        if (offset != null) {
            stmt.bindLong(4, offset);
        }
 
        Long lastusedTS = entity.getLastUsedTs();
        if (lastusedTS != null) {
            stmt.bindLong(5, lastusedTS);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL _id column yields a null key rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }   

    /** @inheritdoc */
    @Override
    public Location2 readEntity(Cursor cursor, int offset) {
        // offset is the cursor position of this entity's first column; with offset 3, columns 3 to
        // 7 fill id, label, timezoneId, offset and lastusedTS.
        Location2 entity = new Location2( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // label
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // timezoneId
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // offset
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4) // lastusedTS
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Location2 entity, int offset) {
        // Overwrites every field, id included, and sets null wherever the column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLabel(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTimezoneId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setOffset(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setLastUsedTs(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(Location2 entity, long rowId) {
        // For example, an insert that SQLite gives rowId 42 sets the entity's id to 42 and returns
        // 42 as its key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Location2 entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Location2 entity) {
        // An entity with a null id counts as unsaved.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows update() on these entities.
        return true;
    }
    
}
