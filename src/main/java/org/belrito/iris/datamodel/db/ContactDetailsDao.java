/*
 * Maps ContactDetail objects to rows of the CONTACT_DETAILS table for greenDAO, keyed by the text
 * CONTACT_ID column. createTable defines ten columns whose order is shared by the Properties
 * ordinals, the 1-based bind indexes in both bindValues overloads and the cursor offsets in
 * readKey and readEntity. A new or moved column must therefore be changed in all of them at once.
 * isEnterprise is the one non-text field, stored as an INTEGER 0 or 1, and this DAO keeps no
 * session reference and defines no upgrade step.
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
 *  DAO for table "CONTACT_DETAILS".
*/
public class ContactDetailsDao extends AbstractDao<ContactDetail, String> {

    public static final String TABLENAME = "CONTACT_DETAILS";

    /**
     * Properties of entity ContactDetail.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property department = new Property(0, String.class, "department", false, "DEPARTMENT");
        public final static Property hiraganaFirstName = new Property(1, String.class, "hiraganaFirstName", false, "HIRAGANA_FIRST_NAME");
        public final static Property hiraganaLastName = new Property(2, String.class, "hiraganaLastName", false, "HIRAGANA_LAST_NAME");
        /**
         * Declared as Boolean but stored in an INTEGER column; bindValues writes 1 or 0 and
         * readEntity maps a nonzero value back to true.
         */
        public final static Property isEnterprise = new Property(3, Boolean.class, "isEnterprise", false, "IS_ENTERPRISE");
        public final static Property location = new Property(4, String.class, "location", false, "LOCATION");
        public final static Property spEntId = new Property(5, String.class, "spEntId", false, "SP_ENT_ID");
        public final static Property title = new Property(6, String.class, "title", false, "TITLE");
        public final static Property userId = new Property(7, String.class, "userId", false, "USER_ID");
        public final static Property web = new Property(8, String.class, "web", false, "WEB");
        /**
         * The primary key, placed last at position 9, which is why readKey reads offset + 9 and
         * the bind uses index 10.
         */
        public final static Property contactId = new Property(9, String.class, "contactId", true, "CONTACT_ID");
    };


    /**
     * The session is only passed to the base class; no field keeps it here.
     */
    public ContactDetailsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // IF NOT EXISTS makes repeated calls harmless; without it creation fails once the table
        // exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"CONTACT_DETAILS\" (" + //
                "\"DEPARTMENT\" TEXT," + // 0: department
                "\"HIRAGANA_FIRST_NAME\" TEXT," + // 1: hiraganaFirstName
                "\"HIRAGANA_LAST_NAME\" TEXT," + // 2: hiraganaLastName
                "\"IS_ENTERPRISE\" INTEGER," + // 3: isEnterprise
                "\"LOCATION\" TEXT," + // 4: location
                "\"SP_ENT_ID\" TEXT," + // 5: spEntId
                "\"TITLE\" TEXT," + // 6: title
                "\"USER_ID\" TEXT," + // 7: userId
                "\"WEB\" TEXT," + // 8: web
                "\"CONTACT_ID\" TEXT PRIMARY KEY NOT NULL );"); // 9: contactId
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ContactDetail entity) {
        // Clearing first turns every field skipped for being null into SQL NULL instead of a value
        // left bound from a previous entity.
        stmt.clearBindings();
 
        String department = entity.getDepartment();
        if (department != null) {
            stmt.bindString(1, department);
        }
 
        String hiraganaFirstName = entity.getHiraganaFirstName();
        if (hiraganaFirstName != null) {
            stmt.bindString(2, hiraganaFirstName);
        }
 
        String hiraganaLastName = entity.getHiraganaLastName();
        if (hiraganaLastName != null) {
            stmt.bindString(3, hiraganaLastName);
        }
 
        // A null Boolean leaves IS_ENTERPRISE NULL, so true, false and unknown all survive a save:
        // true binds 1, false binds 0.
        Boolean isEnterprise = entity.getIsEnterprise();
        if (isEnterprise != null) {
            stmt.bindLong(4, isEnterprise ? 1l: 0l);
        }
 
        String location = entity.getLocation();
        if (location != null) {
            stmt.bindString(5, location);
        }
 
        String spEntId = entity.getSpEntId();
        if (spEntId != null) {
            stmt.bindString(6, spEntId);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(7, title);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(8, userId);
        }
 
        String web = entity.getWeb();
        if (web != null) {
            stmt.bindString(9, web);
        }
        // contactId is bound unconditionally because CONTACT_ID is NOT NULL, and Android's
        // bindString rejects null, so it must be set before an insert.
        stmt.bindString(10, entity.getContactId());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ContactDetail entity) {
        // Mirrors the DatabaseStatement overload for the platform statement type; both need the
        // same indexes.
        stmt.clearBindings();
 
        String department = entity.getDepartment();
        if (department != null) {
            stmt.bindString(1, department);
        }
 
        String hiraganaFirstName = entity.getHiraganaFirstName();
        if (hiraganaFirstName != null) {
            stmt.bindString(2, hiraganaFirstName);
        }
 
        String hiraganaLastName = entity.getHiraganaLastName();
        if (hiraganaLastName != null) {
            stmt.bindString(3, hiraganaLastName);
        }
 
        Boolean isEnterprise = entity.getIsEnterprise();
        if (isEnterprise != null) {
            stmt.bindLong(4, isEnterprise ? 1l: 0l);
        }
 
        String location = entity.getLocation();
        if (location != null) {
            stmt.bindString(5, location);
        }
 
        String spEntId = entity.getSpEntId();
        if (spEntId != null) {
            stmt.bindString(6, spEntId);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(7, title);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(8, userId);
        }
 
        String web = entity.getWeb();
        if (web != null) {
            stmt.bindString(9, web);
        }
        stmt.bindString(10, entity.getContactId());
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // CONTACT_ID is the tenth selected column, hence offset + 9 from where this table's
        // columns begin in the cursor.
        return cursor.getString(offset + 9);
    }    

    /** @inheritdoc */
    @Override
    public ContactDetail readEntity(Cursor cursor, int offset) {
        // IS_ENTERPRISE is read with getShort, so a stored 1 gives true, 0 gives false and NULL
        // gives null; every other column is text, with NULL kept as null except for the key.
        ContactDetail entity = new ContactDetail( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // department
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // hiraganaFirstName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // hiraganaLastName
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // isEnterprise
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // location
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // spEntId
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // title
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // userId
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // web
            cursor.getString(offset + 9) // contactId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ContactDetail entity, int offset) {
        // Overwrites every field of an existing entity from the row, setting fields back to null
        // where the column is NULL.
        entity.setDepartment(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setHiraganaFirstName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setHiraganaLastName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setIsEnterprise(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setLocation(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setSpEntId(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setTitle(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setUserId(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setWeb(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setContactId(cursor.getString(offset + 9));
     }
    
    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(ContactDetail entity, long rowId) {
        // The key is contactId itself, so the SQLite rowId goes unused.
        return entity.getContactId();
    }

    public String getKey(ContactDetail entity) {
        if(entity != null) {
            return entity.getContactId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(ContactDetail entity) {
        // Requires a non-null entity, unlike getKey, which returns null for a null one.
        return entity.getContactId() != null;
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
