/*
 * Holds one contact and resolves its related rows through a greenDAO session. attach must run
 * before the relation getters: it stores the session and its contact DAO, and while they are
 * missing those getters throw DaoException. getContactDetail, getContactAddress and
 * getUCaaSSubscriberDetails load by contactId and cache the row together with the key it was
 * loaded for, while the number list loads once. getResolvedImpId uses fetchSubscriberDetails to
 * prefer a subscriber's IMP id in UCaaS mode, and equals and hashCode both compare contactId
 * without regard to case.
 */
package org.belrito.iris.datamodel.db;

import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.VCardBean;

import java.io.Serializable;
import java.util.List;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.util.IrisUtils;
import org.greenrobot.greendao.DaoException;

// KEEP INCLUDES - put your custom includes here
public class Contact implements Serializable {

	/**
	 * Log tag for the exceptions caught in getResolvedImpId and equals.
	 */
	public static final String TAG = Contact.class.getSimpleName();

	private String userId;
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}

	private String contactId;
	
    private String firstname;

    private String lastname;

    private String lastUpdateStamp;

    private String impId;

    private String emailId;

    private String primaryNumber;

    private String displayName;

    private String privateId;

    private int type;
 
    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Non-null while attached to a session. */
    private transient ContactDao contactDao;

    // KEEP FIELDS - put your custom fields here
    private VCardBean contactVCard;
    /**
     * These cached relation targets are not transient, so they travel with a serialized contact
     * while the session and DAO do not. getAddress and getContactNumbers fall back to them while
     * detached.
     */
    private List<ContactDetail2> contactNumberList;
    private UCaaSSubscriberDetails UCaaSSubscriberDetails;
    private ContactDetail contactDetail;
    private ContactAddress contactAddress;

    // KEEP FIELDS END

    public Contact() {
    }

    /**
     * The arguments do not follow field order: contactId, privateId and userId come after
     * displayName, in that order, and type is last. The relation fields stay unset.
     */
    public Contact(String firstname, String lastname, String lastUpdateStamp, String impId, String emailId, String primaryNumber, String displayName, String contactId, String privateId, String userId, int type) {
        this.firstname = firstname;
        this.lastname = lastname;
        this.lastUpdateStamp = lastUpdateStamp;
        this.impId = impId;
        this.emailId = emailId;
        this.primaryNumber = primaryNumber;
        this.displayName = displayName;
        this.contactId = contactId;
        this.privateId = privateId;
        this.userId = userId;
        this.type = type;
    }

    public void attach(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches: contactDao becomes null, so the relation getters throw and
        // getAddress and getContactNumbers return the stored fields.
        contactDao = daoSession != null ? daoSession.getContactDao() : null;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getLastUpdateStamp() {
        return lastUpdateStamp;
    }

    public void setLastUpdateStamp(String lastUpdateStamp) {
        this.lastUpdateStamp = lastUpdateStamp;
    }

    public String getResolvedImpId() {
        String resolvedImpId = null;

        // Any exception thrown here is logged, and the method then returns null instead of the
        // stored impId.
        try {
            if (IrisUtils.isUcaasMode()) {
                UCaaSSubscriberDetails subscriberDetails = fetchSubscriberDetails(true);

                // A subscriber with a null IMP id, or no subscriber at all, falls back to the
                // stored impId.
                if (subscriberDetails != null && subscriberDetails.getImpid() != null) {
                    resolvedImpId = subscriberDetails.getImpid();
                } else {
                    resolvedImpId = impId;
                }
            } else {
                resolvedImpId = impId;
            }
        } catch (Exception ex) {
            AppLogger.logException(TAG, ex.getMessage(), ex);
        }

        return resolvedImpId;
    }

    public void setImpId(String impId) {
        this.impId = impId;
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public String getPrimaryNumber() {
        return primaryNumber;
    }

    public void setPrimaryNumber(String primaryNumber) {
        this.primaryNumber = primaryNumber;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }


    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContactId() {
        // Never returns null, so hashCode and callers can use the result directly; equals still
        // reads the raw field.
        return (contactId == null) ? "" : contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getPrivateId() {
        return privateId;
    }

    public void setPrivateId(String privateId) {
        this.privateId = privateId;
    }

    /** To-one relationship, resolved on first access. */
    public ContactDetail getContactDetail() {
        String __key = contactId;
        // Loads again when nothing is cached yet, or when contactId now refers to a different
        // String object than the one the cached row was loaded for.
        if (contactDetailKey == null || contactDetailKey != __key) {
            assertAttached();
            ContactDetailsDao targetDao = daoSession.getContactDetailsDao();
            ContactDetail contactDetailNew = (ContactDetail) targetDao.load(__key);
            // The load runs outside the lock, and only the paired update of the row and its key is
            // synchronized. Readers under the same lock therefore never see one without the other.
            synchronized (this) {
                contactDetail = contactDetailNew;
                contactDetailKey = __key;
            }
        }
        return contactDetail;
    }

    public void setContactDetail(ContactDetail contactDetail) {
        if (contactDetail == null) {
            throw new DaoException("To-one property 'contactId' has not-null constraint; cannot set to-one to null");
        }

        synchronized (this) {
            this.contactDetail = contactDetail;
            // Setting a detail also replaces this contact's contactId with the detail's, which
            // makes the next address and subscriber getters reload for the new id.
            contactId = contactDetail.getContactId();
            contactDetailKey = contactId;
        }
    }
    /**
     * The contactId value that the cached contactDetail belongs to. Null means it was never loaded
     * or set, and because the field is transient it is null again after Java deserialization.
     */
    private transient String contactDetailKey;

    /** To-one relationship, resolved on first access. */
    public ContactAddress getContactAddress() {
        String __key = contactId;
        if (contactAddressKey == null || contactAddressKey != __key) {
            assertAttached();
            ContactAddressDao targetDao = daoSession.getContactAddressDao();
            ContactAddress contactAddressNew = (ContactAddress) targetDao.load(__key);
            synchronized (this) {
                contactAddress = contactAddressNew;
            	contactAddressKey = __key;
            }
        }
        return contactAddress;
    }

    public void setContactAddress(ContactAddress contactAddress) {
        if (contactAddress == null) {
            throw new DaoException("To-one property 'contactId' has not-null constraint; cannot set to-one to null");
        }

        synchronized (this) {
            this.contactAddress = contactAddress;
            contactId = contactAddress.getContactId();
            contactAddressKey = contactId;
        }
    }
    private transient String contactAddressKey;
    
    /**
     * Returns the result of getUCaaSSubscriberDetails. When that lookup throws, for example while
     * detached, the database manager then finds a subscriber by userId and impId.
     */
    public UCaaSSubscriberDetails fetchSubscriberDetails(boolean shouldFetchMissingDetails) {
        try {
            return getUCaaSSubscriberDetails();
        } catch (Exception ex) {
            // Only a failed relation lookup falls back to the database manager.
            if (shouldFetchMissingDetails) {
                // Reached only when the relation lookup throws and the flag is set. The manager is
                // found through the application object, and with no manager the method returns
                // null.
                IrisApp irisApp = (IrisApp)IrisUtils.getContext().getApplicationContext();
                DatabaseManager dbManager = irisApp.getDatabaseManager();

                if (dbManager != null) {
                    // The lookup keys are userId and the stored impId, not contactId.
                    UCaaSSubscriberDetails details = dbManager.findSubscriber(userId, impId);
                    return details;
                }
            }
        }

        return null;
    }

    /** To-one relationship, resolved on first access. */
    public UCaaSSubscriberDetails getUCaaSSubscriberDetails() {
        String __key = contactId;
        // Same caching rule as getContactDetail: a load happens only for a new contactId
        // reference. A detached contact throws here, and fetchSubscriberDetails turns that into
        // its fallback.
        if (subscriberKey == null || subscriberKey != __key) {
            assertAttached();
            UCaaSSubscriberDetailsDao targetDao = daoSession.getUCaaSSubscriberDetailsDao();
            UCaaSSubscriberDetails UCaaSSubscriberDetailsNew = (UCaaSSubscriberDetails) targetDao.load(__key);
            synchronized (this) {
            	UCaaSSubscriberDetails = UCaaSSubscriberDetailsNew;
            	subscriberKey = __key;
            }
        }
        return UCaaSSubscriberDetails;
    }

    
    public void setContactNumberList(List<ContactDetail2> contactNumberList) {
        this.contactNumberList = contactNumberList;
    }

    /** To-many relationship, resolved on first access. */
    public List<ContactDetail2> getContactNumberList() {
        // Unlike the to-one getters, this list is loaded once and not refreshed when contactId
        // changes; setting it to null makes the next call load again.
        if (contactNumberList == null) {
            assertAttached();
            ContactNumberDao targetDao = daoSession.getContactNumberDao();
            List<ContactDetail2> contactNumberListNew = targetDao.findByContactId(contactId);
            synchronized (this) {
                // Rechecked under the lock so that a list set by another thread during the load is
                // kept.
                if(contactNumberList == null) {
                    contactNumberList = contactNumberListNew;
                }
            }
        }
        return contactNumberList;
    }

    /**
     * The contactId value that the cached subscriber details belong to.
     */
    private transient String subscriberKey;

    /** Throws DaoException if the entity is detached. */
    private void assertAttached() {
        // Checks contactDao alone; attach sets it together with daoSession, which the getters then
        // use.
        if (contactDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
    }

    // KEEP METHODS - put your custom methods here

    @Override
    public boolean equals(Object object) {
    	boolean result = false;
    	try{
    		Contact contact = (Contact)object;
    		String id = contact.getContactId();
    		// Another Contact matches when its contactId equals this one, ignoring case. A null or
    		// non-Contact argument, or a null own contactId, throws inside the try, is logged and
    		// gives false.
    		result = (this.contactId.equalsIgnoreCase(id));
    	}catch(Exception ex) {
    		AppLogger.logException(TAG, ex.getMessage(), ex);
    	}
    	return result;

	}

    @Override
    public int hashCode() {
        String id = getContactId();
        int h = 0;
        for (int i = 0; i < id.length(); i++) {
            // Upper- then lower-casing each char folds case, so ids equal under equalsIgnoreCase
            // hash alike. For example, "Ab" and "AB" both give 31*97+98 = 3105, and a null id
            // hashes as the empty string to 0.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(id.charAt(i)));
        }
        return h;
    }

    public String getFullName(){
        return IrisUtils.getDisplayName(this, false);
    }

    /** The stored IMP id, without the UCaaS resolution of getResolvedImpId. */
    public String getImpId() {
        return impId;
    }

    public String getId() {
        return getContactId();
    }

    /** The address; loaded from the database only while attached to a session. */
    public ContactAddress getAddress() {
        // Attached contacts go through getContactAddress, which may reload; detached ones return
        // whatever address was set or serialized.
        return contactDao != null ? getContactAddress() : contactAddress;
    }

    /** The numbers; loaded from the database only while attached to a session. */
    public List<ContactDetail2> getContactNumbers() {
        return contactDao != null ? getContactNumberList() : contactNumberList;
    }
    // KEEP METHODS END

}
