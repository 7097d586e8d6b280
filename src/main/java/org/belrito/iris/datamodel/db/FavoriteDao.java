/*
 * Maps ContactFavorite objects to rows of the FAVORITE table through greenDAO's AbstractDao, keyed
 * by the contact id text. createTable builds the table. On writes greenDAO calls bindValues to
 * fill a reused insert or update statement. On reads it calls readKey and readEntity with the
 * cursor position where this table's columns begin. The entity supplies its own key, so nothing is
 * taken from the SQLite row id after an insert.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.belrito.android.umslibrary.model.ContactFavorite;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 *  DAO for table "FAVORITE".
*/
public class FavoriteDao extends AbstractDao<ContactFavorite, String> {

    public static final String TABLENAME = "FAVORITE";

    /**
     * Properties of entity ContactFavorite.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the column position that readEntity adds to its offset, and ordinal plus
         * one is the bind index in bindValues; the true flag marks the primary key.
         */
        public final static Property contactId = new Property(0, String.class, "contactId", true, "CONTACT_ID");
        public final static Property favoriteSequence = new Property(1, Integer.class, "favoriteSequence", false, "FAVORITE_SEQUENCE");
    }

    public FavoriteDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"FAVORITE\" (" + //
                "\"CONTACT_ID\" TEXT PRIMARY KEY NOT NULL," + // 0: contactId
                "\"FAVORITE_SEQUENCE\" INTEGER);"); // 1: favoriteSequence
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ContactFavorite entity) {
        // Statements are reused across rows, so clearing first makes a skipped null
        // favoriteSequence end up as SQL NULL instead of the previous row's value.
        stmt.clearBindings();
        // contactId is bound without a null check, as it is the NOT NULL key column.
        stmt.bindString(1, entity.getContactId());
 
        Integer favoriteSequence = entity.getFavoriteSequence();
        if (favoriteSequence != null) {
            stmt.bindLong(2, favoriteSequence);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ContactFavorite entity) {
        stmt.clearBindings();
        stmt.bindString(1, entity.getContactId());
 
        Integer favoriteSequence = entity.getFavoriteSequence();
        if (favoriteSequence != null) {
            stmt.bindLong(2, favoriteSequence);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // Column 0 of this table sits at offset, so with offset 3 the key comes from cursor column
        // 3.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    @Override
    public ContactFavorite readEntity(Cursor cursor, int offset) {
        ContactFavorite entity = new ContactFavorite( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // contactId
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1) // favoriteSequence
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, ContactFavorite entity, int offset) {
        entity.setContactId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setFavoriteSequence(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
     }
    
    @Override
    protected final String updateKeyAfterInsert(ContactFavorite entity, long rowId) {
        return entity.getContactId();
    }
    
    @Override
    public String getKey(ContactFavorite entity) {
        if(entity != null) {
            return entity.getContactId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(ContactFavorite entity) {
        // The entity must be non-null here, since it is dereferenced directly.
        return entity.getContactId() != null;
    }

    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
