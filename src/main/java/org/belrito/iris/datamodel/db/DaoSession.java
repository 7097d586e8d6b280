/*
 * Represents one database session. For each DAO class registered in DaoMaster, it clones the
 * master's DaoConfig, gives the clone an identity scope of the requested type, builds the DAO on
 * it, and maps the entity class to that DAO. That mapping lets the generic insert, load, update
 * and delete methods of the greenDAO session base class reach the right DAO. Entities such as
 * Group and GroupMember keep this session and call its getters when they load relations lazily.
 * clear empties the identity scope caches, so later loads read from the database again.
 */
package org.belrito.iris.datamodel.db;

import com.belrito.android.umslibrary.model.ContactFavorite;
import com.belrito.android.umslibrary.model.VCardBean;

import java.util.Map;

import org.greenrobot.greendao.AbstractDaoSession;

public class DaoSession extends AbstractDaoSession {

    /**
     * There is one config per DAO, each cloned from the master. The identity scopes, and the
     * entity caches they hold, therefore belong to this session and are not shared with other
     * sessions.
     */
    private final org.greenrobot.greendao.internal.DaoConfig favoriteDaoConfig;
    private final org.greenrobot.greendao.internal.DaoConfig messageDaoConfig;
    private final org.greenrobot.greendao.internal.DaoConfig contactDaoConfig;
    private final org.greenrobot.greendao.internal.DaoConfig contactDetailsDaoConfig;
    private final org.greenrobot.greendao.internal.DaoConfig contactNumberDaoConfig;
    private final org.greenrobot.greendao.internal.DaoConfig contactAddressDaoConfig;
    private final org.greenrobot.greendao.internal.DaoConfig vCardDaoConfig;
    private final org.greenrobot.greendao.internal.DaoConfig groupDaoConfig;
    private final org.greenrobot.greendao.internal.DaoConfig groupMemberDaoConfig;
    private final org.greenrobot.greendao.internal.DaoConfig groupMsgMemberDaoConfig;
    private final org.greenrobot.greendao.internal.DaoConfig locationDaoConfig;
    private final org.greenrobot.greendao.internal.DaoConfig uCaaSSubscriberDetailsDaoConfig;
    private final org.greenrobot.greendao.internal.DaoConfig attachmentDaoConfig;
    private final org.greenrobot.greendao.internal.DaoConfig attachmentLocationDaoConfig;
    private final org.greenrobot.greendao.internal.DaoConfig attachmentDataDaoConfig;
    private final org.greenrobot.greendao.internal.DaoConfig uCaaSPstnAccessNumberDaoConfig;
    private final org.greenrobot.greendao.internal.DaoConfig mucInfoDaoConfig;
    private final org.greenrobot.greendao.internal.DaoConfig avatarDaoConfig;

    /**
     * Each DAO is built once per session, and every getter call returns the same instance.
     */
    private final FavoriteDao favoriteDao;
    private final MessageDao messageDao;
    private final ContactDao contactDao;
    private final ContactDetailsDao contactDetailsDao;
    private final ContactNumberDao contactNumberDao;
    private final ContactAddressDao contactAddressDao;
    private final VCardDao vCardDao;
    private final GroupDao groupDao;
    private final GroupMemberDao groupMemberDao;
    private final GroupMsgMemberDao groupMsgMemberDao;
    private final LocationDao locationDao;
    private final UCaaSSubscriberDetailsDao uCaaSSubscriberDetailsDao;
    private final AttachmentDao attachmentDao;
    private final AttachmentLocationDao attachmentLocationDao;
    private final AttachmentDataDao attachmentDataDao;
    private final UCaaSPstnAccessNumberDao uCaaSPstnAccessNumberDao;
    private final MUCInfoDao mucInfoDao;
    private final AvatarDao avatarDao;

    /**
     * daoConfigMap must contain every DAO class looked up below. If a class is missing from
     * DaoMaster's registerDaoClass calls, get returns null and the clone call throws a
     * NullPointerException.
     */
    public DaoSession(org.greenrobot.greendao.database.Database db, org.greenrobot.greendao.identityscope.IdentityScopeType type,
                      Map<Class<? extends org.greenrobot.greendao.AbstractDao<?, ?>>, org.greenrobot.greendao.internal.DaoConfig> daoConfigMap) {
        // Stores the database in the base class, which its transaction helpers and generic entity
        // methods use.
        super(db);

        // Each config is cloned before initIdentityScope, so setting the scope type changes only
        // this session's copy and leaves the master's config untouched.
        favoriteDaoConfig = daoConfigMap.get(FavoriteDao.class).clone();
        // With the Session type the DAO keeps a cache of loaded entities keyed by primary key.
        // With None it keeps no cache.
        favoriteDaoConfig.initIdentityScope(type);

        messageDaoConfig = daoConfigMap.get(MessageDao.class).clone();
        messageDaoConfig.initIdentityScope(type);

        contactDaoConfig = daoConfigMap.get(ContactDao.class).clone();
        contactDaoConfig.initIdentityScope(type);

        contactDetailsDaoConfig = daoConfigMap.get(ContactDetailsDao.class).clone();
        contactDetailsDaoConfig.initIdentityScope(type);

        contactNumberDaoConfig = daoConfigMap.get(ContactNumberDao.class).clone();
        contactNumberDaoConfig.initIdentityScope(type);

        contactAddressDaoConfig = daoConfigMap.get(ContactAddressDao.class).clone();
        contactAddressDaoConfig.initIdentityScope(type);

        vCardDaoConfig = daoConfigMap.get(VCardDao.class).clone();
        vCardDaoConfig.initIdentityScope(type);

        groupDaoConfig = daoConfigMap.get(GroupDao.class).clone();
        groupDaoConfig.initIdentityScope(type);

        groupMemberDaoConfig = daoConfigMap.get(GroupMemberDao.class).clone();
        groupMemberDaoConfig.initIdentityScope(type);

        groupMsgMemberDaoConfig = daoConfigMap.get(GroupMsgMemberDao.class).clone();
        groupMsgMemberDaoConfig.initIdentityScope(type);

        locationDaoConfig = daoConfigMap.get(LocationDao.class).clone();
        locationDaoConfig.initIdentityScope(type);

        uCaaSSubscriberDetailsDaoConfig = daoConfigMap.get(UCaaSSubscriberDetailsDao.class).clone();
        uCaaSSubscriberDetailsDaoConfig.initIdentityScope(type);

        attachmentDaoConfig = daoConfigMap.get(AttachmentDao.class).clone();
        attachmentDaoConfig.initIdentityScope(type);

        attachmentLocationDaoConfig = daoConfigMap.get(AttachmentLocationDao.class).clone();
        attachmentLocationDaoConfig.initIdentityScope(type);

        attachmentDataDaoConfig = daoConfigMap.get(AttachmentDataDao.class).clone();
        attachmentDataDaoConfig.initIdentityScope(type);

        uCaaSPstnAccessNumberDaoConfig = daoConfigMap.get(UCaaSPstnAccessNumberDao.class).clone();
        uCaaSPstnAccessNumberDaoConfig.initIdentityScope(type);

        mucInfoDaoConfig = daoConfigMap.get(MUCInfoDao.class).clone();
        mucInfoDaoConfig.initIdentityScope(type);

        avatarDaoConfig = daoConfigMap.get(AvatarDao.class).clone();
        avatarDaoConfig.initIdentityScope(type);

        // DAOs are built only after all configs exist. Each one receives this session so it can
        // reach the other DAOs.
        favoriteDao = new FavoriteDao(favoriteDaoConfig, this);
        messageDao = new MessageDao(messageDaoConfig, this);
        contactDao = new ContactDao(contactDaoConfig, this);
        contactDetailsDao = new ContactDetailsDao(contactDetailsDaoConfig, this);
        contactNumberDao = new ContactNumberDao(contactNumberDaoConfig, this);
        contactAddressDao = new ContactAddressDao(contactAddressDaoConfig, this);
        vCardDao = new VCardDao(vCardDaoConfig, this);
        groupDao = new GroupDao(groupDaoConfig, this);
        groupMemberDao = new GroupMemberDao(groupMemberDaoConfig, this);
        groupMsgMemberDao = new GroupMsgMemberDao(groupMsgMemberDaoConfig, this);
        locationDao = new LocationDao(locationDaoConfig, this);
        uCaaSSubscriberDetailsDao = new UCaaSSubscriberDetailsDao(uCaaSSubscriberDetailsDaoConfig, this);
        attachmentDao = new AttachmentDao(attachmentDaoConfig, this);
        attachmentLocationDao = new AttachmentLocationDao(attachmentLocationDaoConfig, this);
        attachmentDataDao = new AttachmentDataDao(attachmentDataDaoConfig, this);
        uCaaSPstnAccessNumberDao = new UCaaSPstnAccessNumberDao(uCaaSPstnAccessNumberDaoConfig, this);
        mucInfoDao = new MUCInfoDao(mucInfoDaoConfig, this);
        avatarDao = new AvatarDao(avatarDaoConfig, this);

        // Maps entity classes to DAOs for the base class's generic methods. Several entity classes
        // do not match their DAO's name: ContactDetail2 goes to ContactNumberDao, Location2 to
        // LocationDao, LocationEntity to AttachmentLocationDao, FileMetadata to AvatarDao, and
        // PstnAccessNumber to UCaaSPstnAccessNumberDao. For example, passing a ContactDetail2 to
        // insert writes through ContactNumberDao.
        registerDao(ContactFavorite.class, favoriteDao);
        registerDao(MessageBean.class, messageDao);
        registerDao(Contact.class, contactDao);
        registerDao(ContactDetail.class, contactDetailsDao);
        registerDao(ContactDetail2.class, contactNumberDao);
        registerDao(ContactAddress.class, contactAddressDao);
        // VCardBean and ContactFavorite come from the imported library model package, not from
        // this package.
        registerDao(VCardBean.class, vCardDao);
        registerDao(Group.class, groupDao);
        registerDao(GroupMember.class, groupMemberDao);
        registerDao(GroupMsgMember.class, groupMsgMemberDao);
        // Location2 and LocationEntity are separate entity classes with separate DAOs, so they
        // must not be confused when calling the generic methods.
        registerDao(Location2.class, locationDao);
        registerDao(UCaaSSubscriberDetails.class, uCaaSSubscriberDetailsDao);
        registerDao(AttachmentBean.class, attachmentDao);
        registerDao(LocationEntity.class, attachmentLocationDao);
        registerDao(AttachmentDataRecord.class, attachmentDataDao);
        registerDao(PstnAccessNumber.class, uCaaSPstnAccessNumberDao);
        registerDao(MUCInfo.class, mucInfoDao);
        registerDao(FileMetadata.class, avatarDao);
    }

    /**
     * Empties the identity scope of each config created above, dropping entities cached by key so
     * that later loads read fresh rows. Objects already handed out keep their values but are no
     * longer tracked by the session.
     */
    public void clear() {
        favoriteDaoConfig.clearIdentityScope();
        messageDaoConfig.clearIdentityScope();
        contactDaoConfig.clearIdentityScope();
        contactDetailsDaoConfig.clearIdentityScope();
        contactNumberDaoConfig.clearIdentityScope();
        contactAddressDaoConfig.clearIdentityScope();
        vCardDaoConfig.clearIdentityScope();
        groupDaoConfig.clearIdentityScope();
        groupMemberDaoConfig.clearIdentityScope();
        groupMsgMemberDaoConfig.clearIdentityScope();
        locationDaoConfig.clearIdentityScope();
        uCaaSSubscriberDetailsDaoConfig.clearIdentityScope();
        attachmentDaoConfig.clearIdentityScope();
        attachmentLocationDaoConfig.clearIdentityScope();
        attachmentDataDaoConfig.clearIdentityScope();
        uCaaSPstnAccessNumberDaoConfig.clearIdentityScope();
        mucInfoDaoConfig.clearIdentityScope();
        avatarDaoConfig.clearIdentityScope();
    }

    /**
     * Each getter returns a DAO built in the constructor. Entities call them, for example
     * Group.getGroupMembers calls getGroupMemberDao and GroupMember.getContact calls
     * getContactDao.
     */
    public FavoriteDao getFavoriteDao() {
        return favoriteDao;
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

    public ContactDao getContactDao() {
        return contactDao;
    }

    public ContactDetailsDao getContactDetailsDao() {
        return contactDetailsDao;
    }

    public ContactNumberDao getContactNumberDao() {
        return contactNumberDao;
    }

    public ContactAddressDao getContactAddressDao() {
        return contactAddressDao;
    }

    public VCardDao getVCardDao() {
        return vCardDao;
    }

    public GroupDao getGroupDao() {
        return groupDao;
    }

    public GroupMemberDao getGroupMemberDao() {
        return groupMemberDao;
    }

    public GroupMsgMemberDao getGroupMsgMemberDao() {
        return groupMsgMemberDao;
    }

    public LocationDao getLocationDao() {
        return locationDao;
    }

    public UCaaSSubscriberDetailsDao getUCaaSSubscriberDetailsDao() {
        return uCaaSSubscriberDetailsDao;
    }

    public AttachmentDao getAttachmentDao() {
        return attachmentDao;
    }

    public AttachmentLocationDao getAttachmentLocationDao() {
        return attachmentLocationDao;
    }

    public AttachmentDataDao getAttachmentDataDao() {
        return attachmentDataDao;
    }

    public UCaaSPstnAccessNumberDao getUCaaSPstnAccessNumberDao() {
        return uCaaSPstnAccessNumberDao;
    }

    /**
     * The getter is spelled getMucInfoDao, which differs in case from the MUCInfoDao class name.
     */
    public MUCInfoDao getMucInfoDao() {
        return mucInfoDao;
    }

    public AvatarDao getAvatarDao() {
        return avatarDao;
    }
}
