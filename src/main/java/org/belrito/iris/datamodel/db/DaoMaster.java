/*
 * Defines the database schema at version 12 on top of greenDAO. createAllTables creates every
 * entity table, OpenHelper uses it to build a new database file, and DevOpenHelper brings an older
 * file forward by running each version step whose range covers the old and new versions. The
 * constructor registers each DAO class, which gives the base class one config per DAO in
 * daoConfigMap. newSession passes that map to a DaoSession, which clones the configs. A DAO must
 * be registered in the constructor, or the session's lookup for it returns null.
 */
package org.belrito.iris.datamodel.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.belrito.android.log.AppLogger;

/**
 * Master of DAO (schema version 12): knows all DAOs.
 */
public class DaoMaster extends org.greenrobot.greendao.AbstractDaoMaster {
    /**
     * Log tag for upgrade steps whose failure is caught rather than thrown.
     */
    public static final String TAG = DaoMaster.class.getSimpleName();

    /**
     * ifNotExists is passed unchanged to each DAO's createTable. onCreate passes false because a
     * new file has no tables, while the upgrade steps pass true so that a table that already
     * exists is kept.
     */
    public static void createAllTables(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        FavoriteDao.createTable(db, ifNotExists);
        MessageDao.createTable(db, ifNotExists);
        ContactDao.createTable(db, ifNotExists);
        ContactDetailsDao.createTable(db, ifNotExists);
        ContactNumberDao.createTable(db, ifNotExists);
        ContactAddressDao.createTable(db, ifNotExists);
        VCardDao.createTable(db, ifNotExists);
        GroupDao.createTable(db, ifNotExists);
        GroupMemberDao.createTable(db, ifNotExists);
        GroupMsgMemberDao.createTable(db, ifNotExists);
        LocationDao.createTable(db, ifNotExists);
        AttachmentDao.createTable(db, ifNotExists);
        AttachmentLocationDao.createTable(db, ifNotExists);
        AttachmentDataDao.createTable(db, ifNotExists);
        MUCInfoDao.createTable(db, ifNotExists);
        AvatarDao.createTable(db, ifNotExists);
        UCaaSSubscriberDetailsDao.createTable(db, ifNotExists);
        UCaaSPstnAccessNumberDao.createTable(db, ifNotExists);
    }

    /**
     * The schema version is fixed at 12, the same number the DaoMaster constructor passes. The
     * platform helper therefore calls onCreate for a new file and onUpgrade when the stored
     * version is lower.
     */
    public static abstract class OpenHelper extends org.greenrobot.greendao.database.DatabaseOpenHelper {
        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, 12);
        }

        @Override
        public void onCreate(org.greenrobot.greendao.database.Database db) {
            AppLogger.logInfo("greenDAO", "Creating tables for schema version 12");
            createAllTables(db, false);
        }
    }

    /**
     * Open helper that applies the schema changes of each version range on upgrade.
     */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(org.greenrobot.greendao.database.Database db, int oldVersion, int newVersion) {
            // A block below runs when oldVersion is at or below its starting version and
            // newVersion reaches its target, so one call can run several blocks in order. For
            // example, 9 to 12 runs the 9-10, 10-11 and 11-12 blocks and skips the earlier ones,
            // and 1 to 12 runs all of them.
            AppLogger.logInfo("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");

            if (oldVersion <= 1 && newVersion >= 2) {
                LocationDao.createTable(db, true);
                AttachmentDao.createTable(db, true);
                AttachmentLocationDao.createTable(db, true);
                AttachmentDataDao.createTable(db, true);
            }

            if (oldVersion <= 2 && newVersion >= 4) {
                // A failure in the attachment upgrade is logged and swallowed. The later blocks
                // still run and onUpgrade returns normally.
                try {
                    AttachmentDao.upgradeTable(db, newVersion);
                } catch (Exception e) {
                    AppLogger.logException(DaoMaster.TAG, e.getMessage(), e);
                }
            }

            if (oldVersion <= 3 && newVersion >= 5) {
                MUCInfoDao.createTable(db, true);
                AvatarDao.createTable(db, true);
                // The VCard table is dropped in the same step that adds the MUC info and avatar
                // tables.
                VCardDao.dropTable(db);
            }

            if (oldVersion <= 5 && newVersion >= 6) {
                //Adding for UCaaS subscriber details
                UCaaSSubscriberDetailsDao.createTable(db, true);
                UCaaSPstnAccessNumberDao.createTable(db, true);
            }

            if (oldVersion <= 6 && newVersion >= 8) {
                MUCInfoDao.addNewColumns(db);
            }

            if (oldVersion <= 9 && newVersion >= 10) {
                ContactAddressDao.addNewColumns(db);
            }

            if (oldVersion <= 10 && newVersion >= 11) {
                // ContactDao receives the old version, whereas the attachment step above receives
                // the new one.
                ContactDao.upgradeTable(db, oldVersion);
            }

            if (oldVersion <= 11 && newVersion >= 12) {
                VCardDao.addNewColumns(db);
            }
        }
    }

    /**
     * Registers each DAO class under schema version 12. Every DAO that DaoSession looks up must
     * appear here.
     */
    public DaoMaster(org.greenrobot.greendao.database.Database db) {
        super(db, 12);
        registerDaoClass(FavoriteDao.class);
        registerDaoClass(MessageDao.class);
        registerDaoClass(ContactDao.class);
        registerDaoClass(ContactDetailsDao.class);
        registerDaoClass(ContactNumberDao.class);
        registerDaoClass(ContactAddressDao.class);
        // The cast through Class<?> makes VCardDao's class match registerDaoClass's parameter
        // type. It is an unchecked cast.
        registerDaoClass((Class<? extends org.greenrobot.greendao.AbstractDao<?, ?>>) (Class<?>) VCardDao.class);
        registerDaoClass(GroupDao.class);
        registerDaoClass(GroupMemberDao.class);
        registerDaoClass(GroupMsgMemberDao.class);
        registerDaoClass(LocationDao.class);
        registerDaoClass(AttachmentDao.class);
        registerDaoClass(AttachmentLocationDao.class);
        registerDaoClass(AttachmentDataDao.class);
        registerDaoClass(MUCInfoDao.class);
        registerDaoClass(AvatarDao.class);
        registerDaoClass(UCaaSSubscriberDetailsDao.class);
        registerDaoClass(UCaaSPstnAccessNumberDao.class);
    }

    /**
     * The default Session identity scope makes each DAO in the new session cache loaded entities
     * by key, so repeated loads of one key in that session return the same object.
     */
    public DaoSession newSession() {
        return new DaoSession(db, org.greenrobot.greendao.identityscope.IdentityScopeType.Session, daoConfigMap);
    }

    /**
     * Lets the caller pick the scope, for example IdentityScopeType.None, so that no entity cache
     * is kept.
     */
    public DaoSession newSession(org.greenrobot.greendao.identityscope.IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
}
