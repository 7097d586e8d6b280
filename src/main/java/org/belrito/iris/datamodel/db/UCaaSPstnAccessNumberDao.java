/*
 * Maps PstnAccessNumber objects to the UCAAS_PSTN_ACCESS_NUMBER table, which has four text columns
 * and no primary key. Because there is no key, the key methods return null or false for every
 * entity. Rows belong to a subscriber through CONTACT_ID, and
 * _queryUCaaSSubscriberDetails_PstnAccessNumbers loads all rows for one contactId through a query
 * that is built once and then reused.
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
 *  DAO for table "UCAAS_PSTN_ACCESS_NUMBER".
*/
public class UCaaSPstnAccessNumberDao extends AbstractDao<PstnAccessNumber, Void> {

    public static final String TABLENAME = "UCAAS_PSTN_ACCESS_NUMBER";

    /**
     * Properties of entity PstnAccessNumber.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * None of the four properties is marked as a primary key.
         */
        public final static Property description = new Property(0, String.class, "description", false, "DESCRIPTION");
        public final static Property number = new Property(1, String.class, "number", false, "NUMBER");
        public final static Property locale = new Property(2, String.class, "locale", false, "LOCALE");
        /**
         * contactId is the column the relationship query below filters on.
         */
        public final static Property contactId = new Property(3, String.class, "contactId", false, "CONTACT_ID");
    }

    /**
     * Built on first use by the relationship method and reused afterwards; it holds a parameter
     * slot rather than a fixed contactId.
     */
    private org.greenrobot.greendao.query.Query<PstnAccessNumber> uCaaSSubscriberDetails_PstnAccessNumbersQuery;

    public UCaaSPstnAccessNumberDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"UCAAS_PSTN_ACCESS_NUMBER\" (" + //
                "\"DESCRIPTION\" TEXT," + // 0: description
                "\"NUMBER\" TEXT," + // 1: number
                "\"LOCALE\" TEXT," + // 2: locale
                "\"CONTACT_ID\" TEXT);"); // 3: contactId
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, PstnAccessNumber entity) {
        // Cleared first because statements are reused, so a skipped null field stays NULL instead
        // of keeping the last entity's value. Every field here may be null, since none is a key.
        stmt.clearBindings();
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(1, description);
        }
 
        String number = entity.getNumber();
        if (number != null) {
            stmt.bindString(2, number);
        }
 
        String locale = entity.getLocale();
        if (locale != null) {
            stmt.bindString(3, locale);
        }
 
        String contactId = entity.getContactId();
        if (contactId != null) {
            stmt.bindString(4, contactId);
        }
    }

    /**
     * Same bindings as the DatabaseStatement overload, but for a plain SQLiteStatement; keep both
     * in step.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, PstnAccessNumber entity) {
        stmt.clearBindings();
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(1, description);
        }
 
        String number = entity.getNumber();
        if (number != null) {
            stmt.bindString(2, number);
        }
 
        String locale = entity.getLocale();
        if (locale != null) {
            stmt.bindString(3, locale);
        }
 
        String contactId = entity.getContactId();
        if (contactId != null) {
            stmt.bindString(4, contactId);
        }
    }

    @Override
    public Void readKey(Cursor cursor, int offset) {
        // The key type is Void and there is no key column to read, so null is returned for every
        // row.
        return null;
    }    

    @Override
    public PstnAccessNumber readEntity(Cursor cursor, int offset) {
        PstnAccessNumber entity = new PstnAccessNumber( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // description
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // number
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // locale
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // contactId
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, PstnAccessNumber entity, int offset) {
        entity.setDescription(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setNumber(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLocale(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setContactId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    @Override
    protected final Void updateKeyAfterInsert(PstnAccessNumber entity, long rowId) {
        // Returns null because the table has no key; the rowId from insert is not kept on the
        // entity.
        return null;
    }
    
    @Override
    public Void getKey(PstnAccessNumber entity) {
        // Always null, for any entity including a null one.
        return null;
    }

    @Override
    public boolean hasKey(PstnAccessNumber entity) {
        // no primary key: rows are found and removed by column values
        return false;
    }

    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /** Internal query to resolve the "pstnAccessNumbers" to-many relationship of UCaaSSubscriberDetails. */
    public List<PstnAccessNumber> _queryUCaaSSubscriberDetails_PstnAccessNumbers(String contactId) {
        // Locks on this DAO so that two threads calling at once cannot both build the query; only
        // the first caller builds it.
        synchronized (this) {
            if (uCaaSSubscriberDetails_PstnAccessNumbersQuery == null) {
                org.greenrobot.greendao.query.QueryBuilder<PstnAccessNumber> queryBuilder = queryBuilder();
                // The null here is a placeholder for parameter 0; setParameter below replaces it
                // with the real contactId on each call.
                queryBuilder.where(Properties.contactId.eq(null));
                uCaaSSubscriberDetails_PstnAccessNumbersQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own copy of the query, so setting its parameter
        // does not disturb a caller on another thread.
        org.greenrobot.greendao.query.Query<PstnAccessNumber> query = uCaaSSubscriberDetails_PstnAccessNumbersQuery.forCurrentThread();
        query.setParameter(0, contactId);
        // Example: called with "c1", this returns every row whose CONTACT_ID equals "c1", or an
        // empty list if none match.
        return query.list();
    }

}
