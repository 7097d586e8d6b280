/*
 * Stores ContactDetail2 entries in the CONTACT_NUMBER table, which can hold several per contact
 * and has no primary key, so the key type is Void and every key method returns null or false.
 * bindValues writes text, integer and boolean fields into numbered parameters, with booleans as 1
 * or 0. readEntity turns the columns back into fields at the same positions. findByContactId
 * fetches one contact's numbers: it builds a query on CONTACT_ID once, keeps it in a field shared
 * by all callers, and gives each thread its own copy on which to set the contact id.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 *  DAO for table "CONTACT_NUMBER".
*/
public class ContactNumberDao extends AbstractDao<ContactDetail2, Void> {

    public static final String TABLENAME = "CONTACT_NUMBER";

    /**
     * Properties of entity ContactDetail2.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * No Property here is marked true, so the table has no primary key and rows cannot be
         * loaded by key.
         */
        public final static Property address = new Property(0, String.class, "address", false, "ADDRESS");
        public final static Property number = new Property(1, String.class, "number", false, "NUMBER");
        public final static Property pin1 = new Property(2, String.class, "pin1", false, "PIN1");
        public final static Property pin2 = new Property(3, String.class, "pin2", false, "PIN2");
        public final static Property source = new Property(4, Integer.class, "source", false, "SOURCE");
        public final static Property type = new Property(5, Integer.class, "type", false, "TYPE");
        /**
         * isDefault is a Boolean stored in an INTEGER column, because SQLite has no separate
         * boolean type.
         */
        public final static Property isDefault = new Property(6, Boolean.class, "isDefault", false, "IS_DEFAULT");
        public final static Property sourceNote = new Property(7, String.class, "sourceNote", false, "SOURCE_NOTE");
        /**
         * contactId is a plain nullable TEXT column, not a key, so many rows can share one contact
         * id.
         */
        public final static Property contactId = new Property(8, String.class, "contactId", false, "CONTACT_ID");
    }

    /**
     * The query is built on first use and then reused by every call; findByContactId guards its
     * creation with this DAO's monitor.
     */
    private org.greenrobot.greendao.query.Query<ContactDetail2> contactNumberQuery;

    public ContactNumberDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // No column is declared PRIMARY KEY, so identical rows can be inserted more than once.
        db.execSQL("CREATE TABLE " + constraint + "\"CONTACT_NUMBER\" (" + //
                "\"ADDRESS\" TEXT," + // 0: address
                "\"NUMBER\" TEXT," + // 1: number
                "\"PIN1\" TEXT," + // 2: pin1
                "\"PIN2\" TEXT," + // 3: pin2
                "\"SOURCE\" INTEGER," + // 4: source
                "\"TYPE\" INTEGER," + // 5: type
                "\"IS_DEFAULT\" INTEGER," + // 6: isDefault
                "\"SOURCE_NOTE\" TEXT," + // 7: sourceNote
                "\"CONTACT_ID\" TEXT);"); // 8: contactId
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ContactDetail2 entity) {
        // Clearing first stops a reused statement from carrying over a previous entity's values
        // into any field that is null now.
        stmt.clearBindings();
 
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(1, address);
        }
 
        String number = entity.getNumber();
        if (number != null) {
            stmt.bindString(2, number);
        }
 
        String pin1 = entity.getPin1();
        if (pin1 != null) {
            stmt.bindString(3, pin1);
        }
 
        String pin2 = entity.getPin2();
        if (pin2 != null) {
            stmt.bindString(4, pin2);
        }
 
        Integer source = entity.getSource();
        if (source != null) {
            stmt.bindLong(5, source);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(6, type);
        }
 
        Boolean isDefault = entity.getIsDefault();
        if (isDefault != null) {
            // true is written as 1 and false as 0. A null isDefault leaves the parameter unbound,
            // so the column is NULL, giving three possible stored states.
            stmt.bindLong(7, isDefault ? 1L: 0L);
        }
 
        String sourceNote = entity.getSourceNote();
        if (sourceNote != null) {
            stmt.bindString(8, sourceNote);
        }
 
        String contactId = entity.getContactId();
        if (contactId != null) {
            stmt.bindString(9, contactId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ContactDetail2 entity) {
        // The bindings match the DatabaseStatement overload field for field, including the 1/0
        // encoding of isDefault.
        stmt.clearBindings();
 
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(1, address);
        }
 
        String number = entity.getNumber();
        if (number != null) {
            stmt.bindString(2, number);
        }
 
        String pin1 = entity.getPin1();
        if (pin1 != null) {
            stmt.bindString(3, pin1);
        }
 
        String pin2 = entity.getPin2();
        if (pin2 != null) {
            stmt.bindString(4, pin2);
        }
 
        Integer source = entity.getSource();
        if (source != null) {
            stmt.bindLong(5, source);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(6, type);
        }
 
        Boolean isDefault = entity.getIsDefault();
        if (isDefault != null) {
            stmt.bindLong(7, isDefault ? 1L: 0L);
        }
 
        String sourceNote = entity.getSourceNote();
        if (sourceNote != null) {
            stmt.bindString(8, sourceNote);
        }
 
        String contactId = entity.getContactId();
        if (contactId != null) {
            stmt.bindString(9, contactId);
        }
    }

    @Override
    public Void readKey(Cursor cursor, int offset) {
        // With no key column, each row yields a null key.
        return null;
    }    

    @Override
    public ContactDetail2 readEntity(Cursor cursor, int offset) {
        // isDefault is read with getShort and compared to 0: a stored 1 becomes true, 0 becomes
        // false, any other non-zero value also becomes true, and NULL stays null.
        ContactDetail2 entity = new ContactDetail2( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // address
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // number
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // pin1
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // pin2
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // source
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // type
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // isDefault
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // sourceNote
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // contactId
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, ContactDetail2 entity, int offset) {
        entity.setAddress(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setNumber(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPin1(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPin2(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSource(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setType(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        // This uses the same three-way boolean decoding as the constructor path, so refreshing an
        // entity in place gives the same values as loading it anew.
        entity.setIsDefault(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setSourceNote(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setContactId(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
     }
    
    @Override
    protected final Void updateKeyAfterInsert(ContactDetail2 entity, long rowId) {
        // The insert's row id is dropped because the entity has no key field to hold it.
        return null;
    }
    
    @Override
    public Void getKey(ContactDetail2 entity) {
        return null;
    }

    @Override
    public boolean hasKey(ContactDetail2 entity) {
        // no primary key: rows are found and removed by column values
        return false;
    }

    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /** Numbers of one contact: the "contactNumberList" to-many relation of Contact. */
    public List<ContactDetail2> findByContactId(String contactId) {
        // Every call takes the lock, but the query is built only while the field is still null, so
        // two first calls racing each other build it once.
        synchronized (this) {
            if (contactNumberQuery == null) {
                org.greenrobot.greendao.query.QueryBuilder<ContactDetail2> queryBuilder = queryBuilder();
                // The where clause compares CONTACT_ID with one bound parameter at index 0; each
                // call sets that parameter before the query runs.
                queryBuilder.where(Properties.contactId.eq(null));
                contactNumberQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a copy tied to the calling thread. Setting the parameter on it
        // therefore cannot change the value another thread is using with the shared cached query.
        org.greenrobot.greendao.query.Query<ContactDetail2> query = contactNumberQuery.forCurrentThread();
        query.setParameter(0, contactId);
        // This returns every matching row, or an empty list when the contact has none. No ORDER BY
        // is added, so this query does not fix the order of the numbers.
        return query.list();
    }

}
