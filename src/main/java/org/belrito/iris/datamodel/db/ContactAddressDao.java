/*
 * Persists ContactAddress objects in the CONTACT_ADDRESS table, one row per contact, where the
 * primary key CONTACT_ID is column 7 rather than the first column. bindValues and readEntity both
 * follow the column order of createTable, so the key is always read from position 7 and bound at
 * parameter 8. addNewColumns brings an older table up to the current layout by appending STATE,
 * which is why STATE is last in the create statement and in the read order. Source is an Integer
 * in an INTEGER column; every other field is TEXT.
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
 *  DAO for table "CONTACT_ADDRESS".
*/
public class ContactAddressDao extends AbstractDao<ContactAddress, String> {

    public static final String TABLENAME = "CONTACT_ADDRESS";

    /**
     * Properties of entity ContactAddress.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property city = new Property(0, String.class, "city", false, "CITY");
        public final static Property country = new Property(1, String.class, "country", false, "COUNTRY");
        public final static Property postalCode = new Property(2, String.class, "postalCode", false, "POSTAL_CODE");
        public final static Property region = new Property(3, String.class, "region", false, "REGION");
        /**
         * source is the only numeric field: an Integer that is written with bindLong and read back
         * with getInt.
         */
        public final static Property source = new Property(4, Integer.class, "source", false, "SOURCE");
        public final static Property street1 = new Property(5, String.class, "street1", false, "STREET1");
        public final static Property street2 = new Property(6, String.class, "street2", false, "STREET2");
        /**
         * Here true marks contactId as the primary key even though it is not the first column, so
         * key reads use its ordinal 7, not 0.
         */
        public final static Property contactId = new Property(7, String.class, "contactId", true, "CONTACT_ID");
        public final static Property state = new Property(8, String.class, "state", false, "STATE");
    }

    public ContactAddressDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The column order here sets the ordinals used everywhere else. Inserting a column in the
        // middle would shift every later position in bindValues, readEntity and readKey.
        db.execSQL("CREATE TABLE " + constraint + "\"CONTACT_ADDRESS\" (" + //
                "\"CITY\" TEXT," + // 0: city
                "\"COUNTRY\" TEXT," + // 1: country
                "\"POSTAL_CODE\" TEXT," + // 2: postalCode
                "\"REGION\" TEXT," + // 3: region
                "\"SOURCE\" INTEGER," + // 4: source
                "\"STREET1\" TEXT," + // 5: street1
                "\"STREET2\" TEXT," + // 6: street2
                "\"CONTACT_ID\" TEXT PRIMARY KEY NOT NULL," + // 7: contactId
                "\"STATE\" TEXT);"); // 8: state
    }

    /** Adds the STATE column (schema 10) to a table created before it. */
    public static void addNewColumns(Database db) {
        try {
            // SQLite appends an added column after the existing ones, so an upgraded table ends
            // with STATE at position 8. That is the same position createTable gives it and
            // readEntity reads.
            db.execSQL("ALTER TABLE \"CONTACT_ADDRESS\" ADD COLUMN \"STATE\" TEXT");
        } catch (Exception e) {
            // When the column already exists, SQLite rejects the ALTER with a duplicate-column
            // error. It is caught and only logged at debug level, so calling this on an up-to-date
            // table leaves it unchanged. Any other failure is treated the same way and is not
            // rethrown.
            AppLogger.logDebug("ContactAddressDao", e.getMessage());
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ContactAddress entity) {
        stmt.clearBindings();
 
        String city = entity.getCity();
        if (city != null) {
            stmt.bindString(1, city);
        }
 
        String country = entity.getCountry();
        if (country != null) {
            stmt.bindString(2, country);
        }
 
        String postalCode = entity.getPostalCode();
        if (postalCode != null) {
            stmt.bindString(3, postalCode);
        }
 
        String region = entity.getRegion();
        if (region != null) {
            stmt.bindString(4, region);
        }
 
        Integer source = entity.getSource();
        if (source != null) {
            // The Integer is widened to long for bindLong; for example, source 3 is stored as
            // INTEGER 3 and read back as 3 by getInt.
            stmt.bindLong(5, source);
        }
 
        String street1 = entity.getStreet1();
        if (street1 != null) {
            stmt.bindString(6, street1);
        }
 
        String street2 = entity.getStreet2();
        if (street2 != null) {
            stmt.bindString(7, street2);
        }
        // The key has no null check: contactId is the NOT NULL primary key, and bindString rejects
        // null with an IllegalArgumentException. An address must therefore have its contact id set
        // before it is written.
        stmt.bindString(8, entity.getContactId());
 
        String state = entity.getState();
        if (state != null) {
            // STATE binds at parameter 9, one past the key at 8, matching its column position 8.
            stmt.bindString(9, state);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ContactAddress entity) {
        // This uses the same bindings and order as the DatabaseStatement overload, including the
        // unchecked key at parameter 8.
        stmt.clearBindings();
 
        String city = entity.getCity();
        if (city != null) {
            stmt.bindString(1, city);
        }
 
        String country = entity.getCountry();
        if (country != null) {
            stmt.bindString(2, country);
        }
 
        String postalCode = entity.getPostalCode();
        if (postalCode != null) {
            stmt.bindString(3, postalCode);
        }
 
        String region = entity.getRegion();
        if (region != null) {
            stmt.bindString(4, region);
        }
 
        Integer source = entity.getSource();
        if (source != null) {
            stmt.bindLong(5, source);
        }
 
        String street1 = entity.getStreet1();
        if (street1 != null) {
            stmt.bindString(6, street1);
        }
 
        String street2 = entity.getStreet2();
        if (street2 != null) {
            stmt.bindString(7, street2);
        }
        stmt.bindString(8, entity.getContactId());
 
        String state = entity.getState();
        if (state != null) {
            stmt.bindString(9, state);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is read from column 7, not column 0, because CONTACT_ID is the eighth column;
        // with offset 2 it would be read from column 9.
        return cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7);
    }    

    @Override
    public ContactAddress readEntity(Cursor cursor, int offset) {
        // Arguments follow column order, so contactId is the eighth constructor argument and state
        // the ninth. NULL columns, including a STATE that was never set, become null.
        ContactAddress entity = new ContactAddress( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // city
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // country
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // postalCode
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // region
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // source
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // street1
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // street2
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // contactId
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // state
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, ContactAddress entity, int offset) {
        entity.setCity(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setCountry(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPostalCode(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setRegion(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        // source uses getInt, matching the Integer type of the field; an INTEGER NULL stays null.
        entity.setSource(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setStreet1(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setStreet2(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setContactId(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setState(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
     }
    
    @Override
    protected final String updateKeyAfterInsert(ContactAddress entity, long rowId) {
        // The key is the caller's contact id text, so the SQLite row id from the insert is not
        // used.
        return entity.getContactId();
    }
    
    @Override
    public String getKey(ContactAddress entity) {
        // A null entity returns a null key rather than throwing.
        if(entity != null) {
            return entity.getContactId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(ContactAddress entity) {
        // This dereferences the entity, so the argument must be non-null; an address with no
        // contact id reports no key.
        return entity.getContactId() != null;
    }

    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
