package org.belrito.iris.datamodel.db;

import com.belrito.android.umslibrary.model.FavoriteBean;
import com.belrito.android.umslibrary.model.VCardBean;

import java.util.Map;

import org.greenrobot.greendao.c_2;

/**
 * Holds one DAO per entity; its configs are per-session copies, so caches are not shared between
 * sessions.
 */
public class DaoSession extends c_2 {

    private final org.greenrobot.greendao.c.a_2 favoriteDaoConfig;
    private final org.greenrobot.greendao.c.a_2 messageDaoConfig;
    private final org.greenrobot.greendao.c.a_2 contactDaoConfig;
    private final org.greenrobot.greendao.c.a_2 contactDetailsDaoConfig;
    private final org.greenrobot.greendao.c.a_2 contactNumberDaoConfig;
    private final org.greenrobot.greendao.c.a_2 contactAddressDaoConfig;
    private final org.greenrobot.greendao.c.a_2 vCardDaoConfig;
    private final org.greenrobot.greendao.c.a_2 groupDaoConfig;
    private final org.greenrobot.greendao.c.a_2 groupMemberDaoConfig;
    private final org.greenrobot.greendao.c.a_2 groupMsgMemberDaoConfig;
    private final org.greenrobot.greendao.c.a_2 locationDaoConfig;
    private final org.greenrobot.greendao.c.a_2 uCaaSSubscriberDetailsDaoConfig;
    private final org.greenrobot.greendao.c.a_2 attachmentDaoConfig;
    private final org.greenrobot.greendao.c.a_2 attachmentLocationDaoConfig;
    private final org.greenrobot.greendao.c.a_2 attachmentDataDaoConfig;
    private final org.greenrobot.greendao.c.a_2 uCaaSPstnAccessNumberDaoConfig;
    private final org.greenrobot.greendao.c.a_2 mucInfoDaoConfig;
    private final org.greenrobot.greendao.c.a_2 avatarDaoConfig;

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
     * Every DAO class must be in daoConfigMap; a missing entry makes get return null and the
     * constructor throws NullPointerException.
     */
    public DaoSession(org.greenrobot.greendao.a.a_2 db, org.greenrobot.greendao.b.d type,
                      Map<Class<? extends org.greenrobot.greendao.a_2<?, ?>>, org.greenrobot.greendao.c.a_2> daoConfigMap) {
        super(db);

        // Takes a copy of the shared config before applying the identity scope type, so this
        // session does not change the master's config.
        favoriteDaoConfig = daoConfigMap.get(FavoriteDao.class).a();
        favoriteDaoConfig.a(type);

        messageDaoConfig = daoConfigMap.get(MessageDao.class).a();
        messageDaoConfig.a(type);

        contactDaoConfig = daoConfigMap.get(ContactDao.class).a();
        contactDaoConfig.a(type);

        contactDetailsDaoConfig = daoConfigMap.get(ContactDetailsDao.class).a();
        contactDetailsDaoConfig.a(type);

        contactNumberDaoConfig = daoConfigMap.get(ContactNumberDao.class).a();
        contactNumberDaoConfig.a(type);

        contactAddressDaoConfig = daoConfigMap.get(ContactAddressDao.class).a();
        contactAddressDaoConfig.a(type);

        vCardDaoConfig = daoConfigMap.get(VCardDao.class).a();
        vCardDaoConfig.a(type);

        groupDaoConfig = daoConfigMap.get(GroupDao.class).a();
        groupDaoConfig.a(type);

        groupMemberDaoConfig = daoConfigMap.get(GroupMemberDao.class).a();
        groupMemberDaoConfig.a(type);

        groupMsgMemberDaoConfig = daoConfigMap.get(GroupMsgMemberDao.class).a();
        groupMsgMemberDaoConfig.a(type);

        locationDaoConfig = daoConfigMap.get(LocationDao.class).a();
        locationDaoConfig.a(type);

        uCaaSSubscriberDetailsDaoConfig = daoConfigMap.get(UCaaSSubscriberDetailsDao.class).a();
        uCaaSSubscriberDetailsDaoConfig.a(type);

        attachmentDaoConfig = daoConfigMap.get(AttachmentDao.class).a();
        attachmentDaoConfig.a(type);

        attachmentLocationDaoConfig = daoConfigMap.get(AttachmentLocationDao.class).a();
        attachmentLocationDaoConfig.a(type);

        attachmentDataDaoConfig = daoConfigMap.get(AttachmentDataDao.class).a();
        attachmentDataDaoConfig.a(type);

        uCaaSPstnAccessNumberDaoConfig = daoConfigMap.get(UCaaSPstnAccessNumberDao.class).a();
        uCaaSPstnAccessNumberDaoConfig.a(type);

        mucInfoDaoConfig = daoConfigMap.get(MUCInfoDao.class).a();
        mucInfoDaoConfig.a(type);

        avatarDaoConfig = daoConfigMap.get(AvatarDao.class).a();
        avatarDaoConfig.a(type);

        // DAOs are built only after all configs exist, and each receives this session so the
        // entities it loads can attach to it.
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

        // Links each entity class to its DAO; ContactDetail2 goes to contactNumberDao, not
        // contactDetailsDao, and FileMetadata goes to avatarDao.
        a(FavoriteBean.class, favoriteDao);
        a(MessageBean.class, messageDao);
        a(Contact.class, contactDao);
        a(ContactDetail.class, contactDetailsDao);
        a(ContactDetail2.class, contactNumberDao);
        a(ContactAddress.class, contactAddressDao);
        a(VCardBean.class, vCardDao);
        a(Group.class, groupDao);
        a(GroupMember.class, groupMemberDao);
        a(GroupMsgMember.class, groupMsgMemberDao);
        a(Location2.class, locationDao);
        a(UCaaSSubscriberDetails.class, uCaaSSubscriberDetailsDao);
        a(AttachmentBean.class, attachmentDao);
        a(LocationEntity.class, attachmentLocationDao);
        a(AttachmentDataRecord.class, attachmentDataDao);
        a(PstnAccessNumber.class, uCaaSPstnAccessNumberDao);
        a(MUCInfo.class, mucInfoDao);
        a(FileMetadata.class, avatarDao);
    }

    /**
     * Clears each config's identity scope, so later loads read rows from the database again rather
     * than returning cached objects.
     */
    public void clear() {
        favoriteDaoConfig.c();
        messageDaoConfig.c();
        contactDaoConfig.c();
        contactDetailsDaoConfig.c();
        contactNumberDaoConfig.c();
        contactAddressDaoConfig.c();
        vCardDaoConfig.c();
        groupDaoConfig.c();
        groupMemberDaoConfig.c();
        groupMsgMemberDaoConfig.c();
        locationDaoConfig.c();
        uCaaSSubscriberDetailsDaoConfig.c();
        attachmentDaoConfig.c();
        attachmentLocationDaoConfig.c();
        attachmentDataDaoConfig.c();
        uCaaSPstnAccessNumberDaoConfig.c();
        mucInfoDaoConfig.c();
        avatarDaoConfig.c();
    }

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

    public MUCInfoDao getMucInfoDao() {
        return mucInfoDao;
    }

    public AvatarDao getAvatarDao() {
        return avatarDao;
    }
}
