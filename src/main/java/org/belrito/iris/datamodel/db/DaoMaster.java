package org.belrito.iris.datamodel.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.belrito.android.log.AppLogger;

/**
 * Master of DAO (schema version 12): knows all DAOs.
 */
public class DaoMaster extends org.greenrobot.greendao.b_2 {
    public static final String TAG = DaoMaster.class.getSimpleName();

    /**
     * Creates the tables of all eighteen DAOs; with ifNotExists false, a table that already exists
     * makes creation fail.
     */
    public static void createAllTables(org.greenrobot.greendao.a.a_2 db, boolean ifNotExists) {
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

    public static abstract class OpenHelper extends org.greenrobot.greendao.a.b_2 {
        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            // The 12 here must match the version passed in the DaoMaster constructor and the
            // highest step handled in DevOpenHelper.
            super(context, name, factory, 12);
        }

        @Override
        public void a(org.greenrobot.greendao.a.a_2 db) {
            AppLogger.logInfo("greenDAO", "Creating tables for schema version 12");
            // Runs only on a fresh database, so it builds the full version 12 schema at once
            // rather than replaying the upgrade steps.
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
        public void a(org.greenrobot.greendao.a.a_2 db, int oldVersion, int newVersion) {
            // The message says all tables are dropped, but the steps below only create, alter or
            // drop particular tables.
            AppLogger.logInfo("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");

            // Each block fires when the stored version is at or below its start and the target
            // reaches its end, so an upgrade from 1 to 12 runs every block in order.
            if (oldVersion <= 1 && newVersion >= 2) {
                LocationDao.createTable(db, true);
                AttachmentDao.createTable(db, true);
                AttachmentLocationDao.createTable(db, true);
                AttachmentDataDao.createTable(db, true);
            }

            // An AttachmentDao failure is logged and swallowed, so the upgrade goes on and the
            // version still moves up.
            if (oldVersion <= 2 && newVersion >= 4) {
                try {
                    AttachmentDao.upgradeTable(db, newVersion);
                } catch (Exception e) {
                    AppLogger.logException(DaoMaster.TAG, e.getMessage(), e);
                }
            }

            if (oldVersion <= 3 && oldVersion >= 5) {
                MUCInfoDao.createTable(db, true);
                AvatarDao.createTable(db, true);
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

            // Unlike the other steps, this one receives oldVersion, so ContactDao can choose its
            // changes based on where the upgrade began.
            if (oldVersion <= 10 && newVersion >= 11) {
                ContactDao.upgradeTable(db, oldVersion);
            }

            if (oldVersion <= 11 && newVersion >= 12) {
                VCardDao.addNewColumns(db);
            }
        }
    }

    /**
     * Registers every DAO class with the base class; a DAO left out here has no config, and the
     * DaoSession constructor would then fail on it.
     */
    public DaoMaster(org.greenrobot.greendao.a.a_2 db) {
        super(db, 12);
        a(FavoriteDao.class);
        a(MessageDao.class);
        a(ContactDao.class);
        a(ContactDetailsDao.class);
        a(ContactNumberDao.class);
        a(ContactAddressDao.class);
        a(VCardDao.class);
        a(GroupDao.class);
        a(GroupMemberDao.class);
        a(GroupMsgMemberDao.class);
        a(LocationDao.class);
        a(AttachmentDao.class);
        a(AttachmentLocationDao.class);
        a(AttachmentDataDao.class);
        a(MUCInfoDao.class);
        a(AvatarDao.class);
        a(UCaaSSubscriberDetailsDao.class);
        a(UCaaSPstnAccessNumberDao.class);
    }

    /**
     * Each call returns a new session built from the shared configs, using the Session identity
     * scope type.
     */
    public DaoSession a() {
        return new DaoSession(b, org.greenrobot.greendao.b.d.Session, d_3);
    }
}
