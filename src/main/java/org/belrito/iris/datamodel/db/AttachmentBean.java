/*
 * Holds one ATTACHMENT row and, once AttachmentDao attaches it to a session, fetches its two
 * renditions on demand. The first time getLowRes or getOriginal finds its field null, it queries
 * the attachment-data DAO by this attachment's id and a resolution name, then keeps the result.
 * refresh re-reads the row and drops both renditions, so the next access queries again.
 */
package org.belrito.iris.datamodel.db;

import java.io.Serializable;

import org.greenrobot.greendao.DaoException;

/**
 * Attachment of one message as stored in the ATTACHMENT table, with its local file and transfer
 * state (AttachmentManager.TransferState ordinal). Its JSON form matches Attachment's. The low-res
 * and original renditions are ATTACHMENT_DATA rows, loaded on first access.
 */
public class AttachmentBean implements Serializable {

    /**
     * Resolution keys passed along with the attachment id when a rendition is looked up.
     */
    public static final String RESOLUTION_LOW = "lowRes";
    public static final String RESOLUTION_ORIGINAL = "original";

    private String attachmentId;
    private String msgId;
    private String title;
    private String thumbnail;
    private String fileLocation;
    private Integer state;
    private Float imageRatio;

    private AttachmentDataRecord lowRes;
    private AttachmentDataRecord original;

    /**
     * Set by __setDaoSession when the DAO loads or inserts the entity. Being transient, a
     * deserialized copy starts detached: renditions are no longer fetched and refresh throws.
     */
    private transient DaoSession daoSession;
    private transient AttachmentDao myDao;

    public AttachmentBean() {
    }

    public AttachmentBean(String attachmentId, String msgId, String title, String thumbnail, String fileLocation,
                          Integer state, Float imageRatio) {
        this.attachmentId = attachmentId;
        this.msgId = msgId;
        this.title = title;
        this.thumbnail = thumbnail;
        this.fileLocation = fileLocation;
        this.state = state;
        this.imageRatio = imageRatio;
    }

    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity.
        myDao = daoSession != null ? daoSession.getAttachmentDao() : null;
    }

    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getFileLocation() {
        return fileLocation;
    }

    public void setFileLocation(String fileLocation) {
        this.fileLocation = fileLocation;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public Float getImageRatio() {
        return imageRatio;
    }

    public void setImageRatio(Float imageRatio) {
        this.imageRatio = imageRatio;
    }

    public AttachmentDataRecord getLowRes() {
        // Only a null field triggers a lookup, so a rendition with no row is queried again on each
        // call, while a value given through setLowRes is kept as is.
        if (lowRes == null && daoSession != null) {
            lowRes = daoSession.getAttachmentDataDao().findByAttachmentId(attachmentId, RESOLUTION_LOW);
        }
        return lowRes;
    }

    public void setLowRes(AttachmentDataRecord lowRes) {
        this.lowRes = lowRes;
    }

    public AttachmentDataRecord getOriginal() {
        if (original == null && daoSession != null) {
            original = daoSession.getAttachmentDataDao().findByAttachmentId(attachmentId, RESOLUTION_ORIGINAL);
        }
        return original;
    }

    public void setOriginal(AttachmentDataRecord original) {
        this.original = original;
    }

    /** Re-reads the row and drops the cached renditions. Entity must be attached to a session. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Clearing the renditions makes the next getLowRes or getOriginal query them again using
        // the refreshed id.
        myDao.refresh(this);
        synchronized (this) {
            lowRes = null;
            original = null;
        }
    }
}
