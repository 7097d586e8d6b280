/*
 * Maps Contact objects to rows of the CONTACT table for greenDAO. createTable and upgradeTable
 * build or rebuild the schema. The two bindValues methods turn an entity into statement parameters
 * in column order, and readKey and readEntity turn cursor rows back into entities. Column
 * positions are shared by the Properties ordinals, the CREATE TABLE order, the 1-based bind
 * indexes and the cursor offsets, so all four must change together. The text CONTACT_ID is the
 * primary key, but loadByKey looks rows up by PRIVATE_ID, and attached entities receive the
 * session held in daoSession.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.internal.SqlUtils;

/** 
 *  DAO for table "CONTACT".
*/
public class ContactDao extends AbstractDao<Contact, String> {

    public static final String TABLENAME = "CONTACT";

    /**
     * Properties of entity Contact.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property's first argument is its column position: it matches the CREATE TABLE order
         * and is one less than the bind index used in bindValues, so impId at 3 binds at index 4.
         */
        public final static Property firstname = new Property(0, String.class, "firstname", false, "FIRSTNAME");
        public final static Property lastname = new Property(1, String.class, "lastname", false, "LASTNAME");
        public final static Property lastUpdateStamp = new Property(2, String.class, "lastUpdateStamp", false, "LAST_UPDATE_STAMP");
        public final static Property impId = new Property(3, String.class, "impId", false, "IMP_ID");
        public final static Property emailId = new Property(4, String.class, "emailId", false, "EMAIL_ID");
        public final static Property primaryNumber = new Property(5, String.class, "primaryNumber", false, "PRIMARY_NUMBER");
        public final static Property displayName = new Property(6, String.class, "displayName", false, "DISPLAY_NAME");
        /**
         * The only Property flagged as primary key, so the base class keys entities on contactId;
         * readKey and the offset + 7 reads depend on it staying eighth.
         */
        public final static Property contactId = new Property(7, String.class, "contactId", true, "CONTACT_ID");
        public final static Property privateId = new Property(8, String.class, "privateId", false, "PRIVATE_ID");
        public final static Property userId = new Property(9, String.class, "userId", false, "USER_ID");
        public final static Property type = new Property(10, String.class, "type", false, "TYPE");
    };

    /**
     * Kept so attachEntity can hand the session to each entity the base class attaches.
     */
    private DaoSession daoSession;

    public ContactDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false, CREATE TABLE fails if CONTACT already exists; upgradeTable calls
        // it that way only right after dropping the table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // PRIVATE_ID is UNIQUE, so a second row with the same non-null private id makes an insert
        // fail, while SQLite lets many rows hold NULL there; TYPE's default applies only when an
        // INSERT leaves that column out.
        db.execSQL("CREATE TABLE " + constraint + "\"CONTACT\" (" + //
                "\"FIRSTNAME\" TEXT," + // 0: firstname
                "\"LASTNAME\" TEXT," + // 1: lastname
                "\"LAST_UPDATE_STAMP\" TEXT," + // 2: lastUpdateStamp
                "\"IMP_ID\" TEXT," + // 3: impId
                "\"EMAIL_ID\" TEXT," + // 4: emailId
                "\"PRIMARY_NUMBER\" TEXT," + // 5: primaryNumber
                "\"DISPLAY_NAME\" TEXT," + // 6: displayName
                "\"CONTACT_ID\" TEXT PRIMARY KEY NOT NULL ," + // 7: contactId
                "\"PRIVATE_ID\" TEXT UNIQUE ," + // 8: privateId
                "\"USER_ID\" TEXT," + // 9: userId
                "\"TYPE\" TEXT DEFAULT 0) ;"); // 10: type
    }

    /** Upgrades the underlying database table from the given schema version. */
    public static void upgradeTable(Database db, int version) {
    	// Versions are compared with <=, so an old database runs every matching branch in turn:
    	// version 4 first adds USER_ID and then also reaches the drop below, version 8 goes
    	// straight to the drop, and version 11 or higher changes nothing.
    	if(version<=5){
    		db.execSQL("ALTER TABLE \"CONTACT\" "
    				+ " ADD COLUMN \"USER_ID\" TEXT");
    	}
    	if(version<=10){
    	    	// Dropping and recreating discards every stored contact, and the
    	    	// KEY_LAST_CONTACT_SYNC preference is removed with them so no sync marker outlives
    	    	// the rows.
    	    	String sql = "DROP TABLE \"CONTACT\" ";
    			db.execSQL(sql);
    			   //recreate the contact table
    			createTable(db,false);
    			//clear the last contact sync marker
    			org.belrito.iris.util.PreferenceUtil.removeUserPreference("KEY_LAST_CONTACT_SYNC");
    		}
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Contact entity) {
        // Clearing first means any column skipped below for a null value is written as SQL NULL
        // rather than keeping a value bound for an earlier entity on this reused statement.
        stmt.clearBindings();
 
        String firstname = entity.getFirstname();
        if (firstname != null) {
            stmt.bindString(1, firstname);
        }
 
        String lastname = entity.getLastname();
        if (lastname != null) {
            stmt.bindString(2, lastname);
        }
 
        String lastUpdateStamp = entity.getLastUpdateStamp();
        if (lastUpdateStamp != null) {
            stmt.bindString(3, lastUpdateStamp);
        }
 
        // IMP_ID is written from getResolvedImpId, while readEntity passes the stored value back
        // through setImpId.
        String impId = entity.getResolvedImpId();
        if (impId != null) {
            stmt.bindString(4, impId);
        }
 
        String emailId = entity.getEmailId();
        if (emailId != null) {
            stmt.bindString(5, emailId);
        }
 
        String primaryNumber = entity.getPrimaryNumber();
        if (primaryNumber != null) {
            stmt.bindString(6, primaryNumber);
        }
 
        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(7, displayName);
        }
        // Bound without a null check: CONTACT_ID is NOT NULL and Android's bindString rejects
        // null, so contactId must be set before saving.
        stmt.bindString(8, entity.getContactId());
 
        String privateId = entity.getPrivateId();
        if (privateId != null) {
            stmt.bindString(9, privateId);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(10, userId);
        }
 
        // A null type leaves parameter 11 unbound, which stores NULL rather than the column
        // default 0; readEntity turns that NULL back into 0.
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(11, type);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Contact entity) {
        // Same binding as the DatabaseStatement overload, for the platform SQLiteStatement; both
        // must use the same indexes.
        stmt.clearBindings();
 
        String firstname = entity.getFirstname();
        if (firstname != null) {
            stmt.bindString(1, firstname);
        }
 
        String lastname = entity.getLastname();
        if (lastname != null) {
            stmt.bindString(2, lastname);
        }
 
        String lastUpdateStamp = entity.getLastUpdateStamp();
        if (lastUpdateStamp != null) {
            stmt.bindString(3, lastUpdateStamp);
        }
 
        String impId = entity.getResolvedImpId();
        if (impId != null) {
            stmt.bindString(4, impId);
        }
 
        String emailId = entity.getEmailId();
        if (emailId != null) {
            stmt.bindString(5, emailId);
        }
 
        String primaryNumber = entity.getPrimaryNumber();
        if (primaryNumber != null) {
            stmt.bindString(6, primaryNumber);
        }
 
        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(7, displayName);
        }
        stmt.bindString(8, entity.getContactId());
 
        String privateId = entity.getPrivateId();
        if (privateId != null) {
            stmt.bindString(9, privateId);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(10, userId);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(11, type);
        }
    }

    @Override
    protected final void attachEntity(Contact entity) {
        // The base class attaches first, then the entity receives the session.
        super.attachEntity(entity);
        entity.attach(daoSession);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset + 7 is CONTACT_ID, the eighth selected column; the offset lets the row be read
        // when this table's columns start later in the cursor.
        return cursor.getString(offset + 7);
    }    

    /** @inheritdoc */
    @Override
    public Contact readEntity(Cursor cursor, int offset) {
        // Nullable text columns become null, while a NULL TYPE becomes 0.
        Contact entity = new Contact( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // firstname
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // lastname
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // lastUpdateStamp
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // impId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // emailId
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // primaryNumber
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // displayName
            cursor.getString(offset + 7), // contactId
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // privateId
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // userId
            cursor.isNull(offset + 10) ? 0 : cursor.getInt(offset + 10) // type
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Contact entity, int offset) {
        // Refreshes an existing instance in place with the same column mapping as the constructor
        // form above.
        entity.setFirstname(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setLastname(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLastUpdateStamp(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setImpId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setEmailId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPrimaryNumber(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setDisplayName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setContactId(cursor.getString(offset + 7));
        entity.setPrivateId(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setUserId(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setType(cursor.isNull(offset + 10) ? 0 : cursor.getInt(offset + 10));
     }
    
    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(Contact entity, long rowId) {
        // The primary key is the string contactId, so the insert's rowId is ignored and the key is
        // whatever the entity already carried.
        return entity.getContactId();
    }

    public String getKey(Contact entity) {
        if(entity != null) {
            return entity.getContactId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Contact entity) {
        // Unlike getKey, this dereferences entity directly, so callers must pass a non-null
        // contact.
        return entity.getContactId() != null;
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }
 
    
    /**
     * Loads the entity whose private id equals the given key,
     * checking the identity scope first.
     */
    public Contact loadByKey(String key) {
        // assertSinglePk checks that the entity has exactly one primary-key column before a key
        // lookup.
        assertSinglePk();
        if(key == null) {
            return null;
        }
        // The identity scope is checked with the given key first; an entity found there is
        // returned without querying the database.
        if(identityScope != null) {
            Contact entity = identityScope.get(key);
            if(entity != null) {
                return entity;
            }
        }
        
        String table = TABLENAME;
        
        final String[] columns = getAllColumns();
        StringBuilder builder = new StringBuilder(columns.length * 5 + 50);
        // The statement selects every column under alias T, and the appended clause compares
        // T."PRIVATE_ID" with one parameter, so key "p1" selects the row whose PRIVATE_ID is p1.
        String tablePrefix = SqlUtils.createSqlSelect(table, "T", columns, true);
        builder.append(tablePrefix);
        builder.append("WHERE ");
        
        SqlUtils.appendColumnsEqValue(builder, "T", new String[]{Properties.privateId.columnName});
        
        String sql = builder.toString();
        String[] idArray = new String[]{key.toString()};
        Cursor cursor = db.rawQuery(sql, idArray);
        // loadUniqueAndCloseCursor returns null when no row matches and closes the cursor;
        // PRIVATE_ID being UNIQUE keeps the match to at most one row.
        Contact entity = (Contact)loadUniqueAndCloseCursor(cursor);
        return entity;
        
    }
}
