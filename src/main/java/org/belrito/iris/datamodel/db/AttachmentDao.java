/*
 * Maps AttachmentBean to the ATTACHMENT table for greenDAO: the schema, the column order for
 * writing statements and reading cursors, the text primary key and the per-message query. Writing
 * binds fields to 1-based statement parameters, and reading takes them from 0-based cursor columns
 * starting at a given offset. Both follow the order in Properties and createTable. Entities it
 * loads or inserts are handed the session so they can fetch their renditions.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.belrito.android.log.AppLogger;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 *  DAO for table "ATTACHMENT".
*/
public class AttachmentDao extends AbstractDao<AttachmentBean, String> {

    public static final String TABLENAME = "ATTACHMENT";

    /**
     * Properties of entity AttachmentBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals follow the column order used by createTable, bindValues and readEntity; a new
         * column must be added to all of them at the same position.
         */
        public final static Property attachmentId = new Property(0, String.class, "attachmentId", true, "ATTACHMENT_ID");
        public final static Property msgId = new Property(1, String.class, "msgId", false, "MSG_ID");
        public final static Property title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property thumbnail = new Property(3, String.class, "thumbnail", false, "THUMBNAIL");
        public final static Property fileLocation = new Property(4, String.class, "fileLocation", false, "FILE_LOCATION");
        public final static Property state = new Property(5, Integer.class, "state", false, "STATE");
        public final static Property imageRatio = new Property(6, Float.class, "imageRatio", false, "IMAGE_RATIO");
    }

    /**
     * Built once, on first use by findByMsgId, and shared under this DAO's lock.
     */
    private org.greenrobot.greendao.query.Query<AttachmentBean> messageAttachmentsQuery;

    private DaoSession daoSession;

    public AttachmentDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists, creating over an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"ATTACHMENT\" (" + //
                "\"ATTACHMENT_ID\" TEXT PRIMARY KEY NOT NULL," + // 0: attachmentId
                "\"MSG_ID\" TEXT," + // 1: msgId
                "\"TITLE\" TEXT," + // 2: title
                "\"THUMBNAIL\" TEXT," + // 3: thumbnail
                "\"FILE_LOCATION\" TEXT," + // 4: fileLocation
                "\"STATE\" INTEGER," + // 5: state
                "\"IMAGE_RATIO\" REAL);"); // 6: imageRatio
    }

    /** Adds the IMAGE_RATIO column (schema 4) to a table created before it. */
    public static void upgradeTable(Database db, int version) {
        // For version 4 and above the column is added. If it fails, for instance because the
        // column is already present, the error is logged at debug level and ignored, so the
        // upgrade carries on.
        if (version >= 4) {
            try {
                db.execSQL("ALTER TABLE \"ATTACHMENT\" ADD COLUMN \"IMAGE_RATIO\" REAL");
            } catch (Exception e) {
                AppLogger.logDebug("AttachmentDao", e.getMessage());
            }
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, AttachmentBean entity) {
        // Statements are reused, so old bindings are cleared; a null field is then left unbound
        // and stored as NULL.
        stmt.clearBindings();
        // The key is bound without a null check, as its column is NOT NULL.
        stmt.bindString(1, entity.getAttachmentId());
 
        String msgId = entity.getMsgId();
        if (msgId != null) {
            stmt.bindString(2, msgId);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }
 
        String thumbnail = entity.getThumbnail();
        if (thumbnail != null) {
            stmt.bindString(4, thumbnail);
        }
 
        String fileLocation = entity.getFileLocation();
        if (fileLocation != null) {
            stmt.bindString(5, fileLocation);
        }
 
        Integer state = entity.getState();
        if (state != null) {
            stmt.bindLong(6, state);
        }
 
        Float imageRatio = entity.getImageRatio();
        if (imageRatio != null) {
            // The Float widens to double for the REAL column.
            stmt.bindDouble(7, imageRatio);
        }
    }

    /**
     * Same binding as the DatabaseStatement overload above, for the plain SQLite statement; the
     * two must stay in step.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, AttachmentBean entity) {
        stmt.clearBindings();
        stmt.bindString(1, entity.getAttachmentId());
 
        String msgId = entity.getMsgId();
        if (msgId != null) {
            stmt.bindString(2, msgId);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }
 
        String thumbnail = entity.getThumbnail();
        if (thumbnail != null) {
            stmt.bindString(4, thumbnail);
        }
 
        String fileLocation = entity.getFileLocation();
        if (fileLocation != null) {
            stmt.bindString(5, fileLocation);
        }
 
        Integer state = entity.getState();
        if (state != null) {
            stmt.bindLong(6, state);
        }
 
        Float imageRatio = entity.getImageRatio();
        if (imageRatio != null) {
            stmt.bindDouble(7, imageRatio);
        }
    }

    @Override
    protected final void attachEntity(AttachmentBean entity) {
        super.attachEntity(entity);
        // Gives the entity its session, so its lazy rendition getters and refresh work.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the first of the entity's columns, counted from offset.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    @Override
    public AttachmentBean readEntity(Cursor cursor, int offset) {
        // Column offsets 0-6 follow the Properties ordinals, and a NULL column becomes a null
        // field; for example, a row written before IMAGE_RATIO existed reads imageRatio as null.
        AttachmentBean entity = new AttachmentBean( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // attachmentId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // msgId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // title
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // thumbnail
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // fileLocation
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // state
            cursor.isNull(offset + 6) ? null : cursor.getFloat(offset + 6) // imageRatio
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, AttachmentBean entity, int offset) {
        // Overwrites every field of an existing instance in place rather than creating a new one.
        entity.setAttachmentId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setMsgId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setThumbnail(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setFileLocation(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setState(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setImageRatio(cursor.isNull(offset + 6) ? null : cursor.getFloat(offset + 6));
     }
    
    @Override
    protected final String updateKeyAfterInsert(AttachmentBean entity, long rowId) {
        // The key is the text attachment id, not the SQLite row id, so it is returned unchanged.
        return entity.getAttachmentId();
    }
    
    @Override
    public String getKey(AttachmentBean entity) {
        if(entity != null) {
            return entity.getAttachmentId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(AttachmentBean entity) {
        // An entity without an id has no key yet.
        return entity.getAttachmentId() != null;
    }

    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /** Attachments of one message: the "attachments" to-many relation of MessageBean. */
    public List<AttachmentBean> findByMsgId(String msgId) {
        synchronized (this) {
            if (messageAttachmentsQuery == null) {
                org.greenrobot.greendao.query.QueryBuilder<AttachmentBean> queryBuilder = queryBuilder();
                // The null is a placeholder for parameter 0, which is set on each call below.
                queryBuilder.where(Properties.msgId.eq(null));
                messageAttachmentsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own copy of the query, so setting the parameter
        // does not disturb other threads using the shared one.
        org.greenrobot.greendao.query.Query<AttachmentBean> query = messageAttachmentsQuery.forCurrentThread();
        query.setParameter(0, msgId);
        return query.list();
    }

}
