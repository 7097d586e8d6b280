/*
 * Holds one UCaaS subscriber's conference and chat-room details as string fields and lazily loads
 * that subscriber's PSTN access numbers through a DAO session. attachDaoSession must be called
 * before the first getPstnAccessNumbers unless the list was already supplied with
 * setPstnAccessNumbers; otherwise the lookup throws DaoException. Once loaded or set, the list is
 * cached on the instance and the DAO is not queried again.
 */
package org.belrito.iris.datamodel.db;

import java.util.List;

import org.greenrobot.greendao.DaoException;

/**
 * UCaaS subscriber details together with their PSTN access numbers.
 */
public class UCaaSSubscriberDetails {

    private String impid;

    private String activationType;
    private String status;
    private String conferenceId;

    private String name;

    private String ownerJid;
    private String joinUrl;
    private String mucroomJid;

    private String contactId;

    private List<PstnAccessNumber> pstnAccessNumbers;

    /**
     * Transient, so Java serialization and Gson's default field handling both skip the session and
     * DAO; they are set only through attachDaoSession.
     */
    private transient UCaaSSubscriberDetailsDao subscriberDao;
    private transient DaoSession daoSession;

    public UCaaSSubscriberDetails() {

    }

    public UCaaSSubscriberDetails(String impid, String activationType, String status, String conferenceId, String name,
                                  String ownerJid, String joinUrl, String mucroomJid, String contactId) {
        this.impid = impid;
        this.activationType = activationType;
        this.status = status;
        this.conferenceId = conferenceId;
        this.name = name;
        this.ownerJid = ownerJid;
        this.joinUrl = joinUrl;
        this.mucroomJid = mucroomJid;
        this.contactId = contactId;
    }

    public void attachDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity: both references become null, and a later uncached
        // getPstnAccessNumbers throws.
        subscriberDao = daoSession != null ? daoSession.getUCaaSSubscriberDetailsDao() : null;
    }

    public String getImpid() {
        return impid;
    }

    public void setImpid(String impid) {
        this.impid = impid;
    }

    public String getActivationType() {
        return activationType;
    }

    public void setActivationType(String activationtype) {
        this.activationType = activationtype;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwnerJid() {
        return ownerJid;
    }

    public void setOwnerJid(String ownerJid) {
        this.ownerJid = ownerJid;
    }

    public String getJoinUrl() {
        return joinUrl;
    }

    public void setJoinUrl(String joinUrl) {
        this.joinUrl = joinUrl;
    }

    public String getMucroomJid() {
        return mucroomJid;
    }

    public void setMucroomJid(String mucroomJid) {
        this.mucroomJid = mucroomJid;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }


    /**
     * Loads the PSTN access numbers for this subscriber's contact id on first access.
     */
    public List<PstnAccessNumber> getPstnAccessNumbers() {
        if (pstnAccessNumbers == null) {
            // This checks subscriberDao, but attachDaoSession sets daoSession alongside it, so
            // passing the check also means daoSession is non-null.
            checkAttached();
            UCaaSPstnAccessNumberDao targetDao = daoSession.getUCaaSPstnAccessNumberDao();
            // The query runs outside the lock, so two threads can both query. The synchronized
            // re-check keeps the first list stored and drops the later result, and both calls
            // return the stored list.
            List<PstnAccessNumber> pstnAccessNumbersNew = targetDao._queryUCaaSSubscriberDetails_PstnAccessNumbers(contactId);
            synchronized (this) {
                if (pstnAccessNumbers == null) {
                    pstnAccessNumbers = pstnAccessNumbersNew;
                }
            }
        }
        return pstnAccessNumbers;
    }

    private void checkAttached() {
        if (subscriberDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
    }

    public void setPstnAccessNumbers(List<PstnAccessNumber> pstnAccessNumbers) {
        // Setting null clears the cache, so the next getPstnAccessNumbers queries again and needs
        // an attached session.
        this.pstnAccessNumbers = pstnAccessNumbers;
    }

}
