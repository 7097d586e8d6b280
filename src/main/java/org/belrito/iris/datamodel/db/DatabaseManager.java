package org.belrito.iris.datamodel.db;

import android.content.Context;
import android.database.ContentObservable;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.ContactFavorite;
import com.belrito.android.umslibrary.model.MUCBaseInfo;
import com.belrito.android.umslibrary.model.VCardBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.belrito.iris.attachments.AttachmentManager;
import org.belrito.iris.core.XsiSessionManager;
import org.belrito.iris.util.PreferenceUtil;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

/**
 * Opens the signed-in user's greenDAO database ("&lt;user&gt;_iris.db") and answers the app's
 * queries. Observers registered under a key are told of changes through dispatchChange.
 * A backup manager (createBackupManager) shares the database but has its own session, so the
 * writes made inside a caller's transaction stay out of this manager's entity cache until
 * restoreDatabase.
 */
public class DatabaseManager extends ContentObservable {

    private static final String TAG = "DatabaseManager";

    /** msgStatus values: see Message. */
    private static final int STATUS_UNREAD = 1;
    private static final int STATUS_READ = 2;

    /** Contact TYPE of directory contacts cached by SavedContactSync. */
    private static final String TYPE_DIRECTORY = "1";

    /** Page size of the saved directory listing (DirectorySearchController pages by 51). */
    private static final int CONTACTS_PAGE_SIZE = 51;

    private final String dbName;
    private final DaoMaster.OpenHelper openHelper;
    private final Database db;
    private final DaoMaster daoMaster;
    private final DaoSession daoSession;
    private final DatabaseManager parent;
    private final Map<String, ContentObserver> observers = new HashMap<>();

    public DatabaseManager(Context context) {
        // Each user has a database file of their own, named after the login name or, without one,
        // the saved user name.
        String userName = XsiSessionManager.getInstance().getLoginUsername();
        if (TextUtils.isEmpty(userName)) {
            userName = PreferenceUtil.getUserName();
        }
        dbName = userName + "_iris.db";
        // DevOpenHelper drops and recreates all tables when the schema version changes, so stored
        // data is not kept across a schema upgrade.
        openHelper = new DaoMaster.DevOpenHelper(context, dbName, null);
        db = openHelper.getWritableDb();
        daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();
        parent = null;
        AppLogger.logDebug(TAG, "Opened database " + dbName);
    }

    private DatabaseManager(DatabaseManager parent) {
        this.dbName = parent.dbName;
        this.openHelper = parent.openHelper;
        this.db = parent.db;
        this.daoMaster = parent.daoMaster;
        // A session of its own gives this manager a separate entity cache while it shares the
        // connection.
        this.daoSession = daoMaster.newSession();
        this.parent = parent;
    }

    public String getDbName() {
        return dbName;
    }

    public Database getWritableDb() {
        return db;
    }

    public DatabaseManager createBackupManager() {
        return new DatabaseManager(this);
    }

    /**
     * Called once the caller's transaction has ended: drops the cached entities of this session and
     * of the manager it was made from, so both read the committed (or rolled back) rows again.
     */
    public void restoreDatabase() {
        // The parent is cleared too, since it shares the tables but cannot see writes made through
        // this session.
        daoSession.clear();
        if (parent != null) {
            parent.daoSession.clear();
        }
    }

    public void closeConnections() {
        // A backup manager shares its parent's open helper, so only the manager that opened the
        // database closes it.
        if (parent == null) {
            AppLogger.logDebug(TAG, "Closing database " + dbName);
            daoSession.clear();
            openHelper.close();
        }
    }

    // ---- observers

    public void registerObserver(String key, ContentObserver observer) {
        synchronized (observers) {
            // A key holds one observer: the one it held before is unregistered first. The
            // superclass refuses an observer that is already registered, so one observer cannot be
            // registered under two keys.
            ContentObserver previous = observers.put(key, observer);
            if (previous != null) {
                super.unregisterObserver(previous);
            }
            super.registerObserver(observer);
        }
    }

    public void unregisterObserver(String key) {
        synchronized (observers) {
            ContentObserver observer = observers.remove(key);
            if (observer != null) {
                super.unregisterObserver(observer);
            }
        }
    }

    public void addObserver(String key, ContentObserver observer) {
        registerObserver(key, observer);
    }

    public void removeObserver(String key) {
        unregisterObserver(key);
    }

    @Override
    public void unregisterAll() {
        // The key map is emptied together with the superclass list, so no key refers to an
        // observer that was removed.
        synchronized (observers) {
            observers.clear();
            super.unregisterAll();
        }
    }

    // ---- generic

    public void clearTable(Class<?> entityClass) {
        daoSession.deleteAll(entityClass);
    }

    private static <T> T first(List<T> list) {
        // Null or empty lists give null.
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    /** Escapes LIKE wildcards for an ESCAPE '\\' clause. */
    private static String escapeLike(String value) {
        // Backslashes are escaped first so that the escapes added for '%' and '_' are not doubled.
        // Example: 50%_a becomes 50\%\_a.
        return value == null ? "" : value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    // ---- contacts

    /** Finds a contact by any of its identifiers: contact id, IMP id (JID), user id or private id. */
    public Contact findContact(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        // The private id is compared case-sensitively and the other ids without case; NOCASE folds
        // ASCII letters only.
        return first(daoSession.getContactDao().queryBuilder()
                .where(new WhereCondition.StringCondition("(T.\"CONTACT_ID\" = ? COLLATE NOCASE OR T.\"IMP_ID\" = ? COLLATE NOCASE"
                        + " OR T.\"USER_ID\" = ? COLLATE NOCASE OR T.\"PRIVATE_ID\" = ?)", id, id, id, id))
                .limit(1).list());
    }

    /**
     * Finds the contact owning a phone number (primary number or one of its numbers). With
     * ignoreSeparators the stored numbers are compared without blanks, dashes, dots and brackets.
     */
    public Contact findContactByNumber(String number, boolean ignoreSeparators) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        // Only the stored values are stripped, so the number passed in must already be without
        // separators: "5551234567" matches a stored "(555) 123-4567". A '+' is not removed.
        String primary = ignoreSeparators ? stripSeparators("T.\"PRIMARY_NUMBER\"") : "T.\"PRIMARY_NUMBER\"";
        String address = ignoreSeparators ? stripSeparators("N.\"ADDRESS\"") : "N.\"ADDRESS\"";
        String num = ignoreSeparators ? stripSeparators("N.\"NUMBER\"") : "N.\"NUMBER\"";
        return first(daoSession.getContactDao().queryBuilder()
                .where(new WhereCondition.StringCondition("(" + primary + " = ? OR T.\"CONTACT_ID\" IN (SELECT N.\"CONTACT_ID\" FROM \"CONTACT_NUMBER\" N WHERE "
                        + address + " = ? OR " + num + " = ?))", number, number, number))
                .limit(1).list());
    }

    private static String stripSeparators(String column) {
        return "REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(" + column + ", ' ', ''), '-', ''), '(', ''), ')', ''), '.', '')";
    }

    /** Finds the contact whose room (bridge number entry, type 3, or UCaaS conference) has this number. */
    public Contact findContactByConferenceNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        return first(daoSession.getContactDao().queryBuilder()
                .where(new WhereCondition.StringCondition("(T.\"CONTACT_ID\" IN (SELECT N.\"CONTACT_ID\" FROM \"CONTACT_NUMBER\" N WHERE N.\"TYPE\" = ?"
                        + " AND (N.\"PIN1\" = ? OR N.\"ADDRESS\" = ? OR N.\"NUMBER\" = ?))"
                        + " OR T.\"CONTACT_ID\" IN (SELECT S.\"CONTACT_ID\" FROM \"UCAAS_SUBSCRIBER_DETAILS\" S WHERE S.\"CONFERENCE_ID\" = ?))",
                        3, number, number, number, number))
                .limit(1).list());
    }

    /** All contacts with this JID (there may be several rows for one JID). */
    public List<Contact> searchAllContacts(String jid) {
        if (TextUtils.isEmpty(jid)) {
            return new ArrayList<>();
        }
        return daoSession.getContactDao().queryBuilder()
                .where(new WhereCondition.StringCondition("(T.\"IMP_ID\" = ? COLLATE NOCASE OR T.\"CONTACT_ID\" = ? COLLATE NOCASE)", jid, jid))
                .list();
    }

    /** Local search: names, JID, e-mail and numbers containing the query. */
    public List<Contact> searchContacts(String query) {
        if (TextUtils.isEmpty(query)) {
            return new ArrayList<>();
        }
        // The query is trimmed and escaped, so only its text is matched anywhere in each column.
        String like = "%" + escapeLike(query.trim()) + "%";
        return daoSession.getContactDao().queryBuilder()
                .where(new WhereCondition.StringCondition("(T.\"FIRSTNAME\" LIKE ? ESCAPE '\\' OR T.\"LASTNAME\" LIKE ? ESCAPE '\\'"
                        + " OR T.\"DISPLAY_NAME\" LIKE ? ESCAPE '\\' OR T.\"IMP_ID\" LIKE ? ESCAPE '\\' OR T.\"EMAIL_ID\" LIKE ? ESCAPE '\\'"
                        + " OR T.\"PRIMARY_NUMBER\" LIKE ? ESCAPE '\\' OR T.\"CONTACT_ID\" IN (SELECT N.\"CONTACT_ID\" FROM \"CONTACT_NUMBER\" N"
                        + " WHERE N.\"ADDRESS\" LIKE ? ESCAPE '\\' OR N.\"NUMBER\" LIKE ? ESCAPE '\\'))",
                        like, like, like, like, like, like, like, like))
                .orderAsc(ContactDao.Properties.displayName)
                .list();
    }

    public List<Contact> getAllContacts() {
        return daoSession.getContactDao().loadAll();
    }

    /** Contacts whose JID or contact id is in the list. */
    public List<Contact> getContactsByIds(List<String> ids) {
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<>();
        }
        QueryBuilder<Contact> queryBuilder = daoSession.getContactDao().queryBuilder();
        return queryBuilder.whereOr(ContactDao.Properties.impId.in(ids), ContactDao.Properties.contactId.in(ids)).list();
    }

    /** Saves a contact with its details, address and numbers. */
    public void saveContact(final Contact contact) {
        daoSession.runInTx(() -> saveContactInTx(contact));
    }

    private void saveContactInTx(Contact contact) {
        // insertOrReplace attaches the contact, so its relations below come from memory when set
        // and from the stored rows otherwise.
        daoSession.getContactDao().insertOrReplace(contact);

        ContactDetail detail = contact.getContactDetail();
        if (detail != null && detail.getContactId() != null) {
            daoSession.getContactDetailsDao().insertOrReplace(detail);
        }
        ContactAddress address = contact.getContactAddress();
        if (address != null && address.getContactId() != null) {
            daoSession.getContactAddressDao().insertOrReplace(address);
        }
        List<ContactDetail2> numbers = contact.getContactNumberList();
        if (numbers != null) {
            // The list is read and copied before the delete, so a relation that was not set is
            // loaded from the stored rows and written back unchanged.
            List<ContactDetail2> toSave = new ArrayList<>(numbers);
            // All numbers of the contact are deleted before the list is inserted, so the list
            // replaces them: an empty list removes them all, and duplicates in it become separate
            // rows.
            daoSession.getContactNumberDao().queryBuilder()
                    .where(ContactNumberDao.Properties.contactId.eq(contact.getContactId()))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
            daoSession.getContactNumberDao().insertInTx(toSave);
        }
    }

    /**
     * Saves the contacts; with replace the contacts of the contact storage (those with a private
     * id, other than cached directory contacts) are removed first, so the list replaces them.
     */
    public void saveContacts(final List<Contact> contacts, final boolean replace) {
        daoSession.runInTx(() -> {
            if (replace) {
                // Only rows with a private id and a TYPE other than "1" are removed; rows with a
                // NULL TYPE also stay, as the comparison gives NULL.
                deleteContacts("\"PRIVATE_ID\" IS NOT NULL AND \"TYPE\" <> ?", TYPE_DIRECTORY);
            }
            if (contacts != null) {
                for (Contact contact : contacts) {
                    if (contact != null) {
                        saveContactInTx(contact);
                    }
                }
            }
        });
    }

    /** Number of saved directory contacts. */
    public int getContactCount() {
        return (int) daoSession.getContactDao().queryBuilder()
                .where(ContactDao.Properties.type.eq(TYPE_DIRECTORY)).count();
    }

    /** One page of saved directory contacts, in name order, starting at offset. */
    public List<Contact> getContactsPage(int offset) {
        return daoSession.getContactDao().queryBuilder()
                .where(ContactDao.Properties.type.eq(TYPE_DIRECTORY))
                .orderAsc(ContactDao.Properties.displayName)
                .limit(CONTACTS_PAGE_SIZE).offset(offset).list();
    }

    /** Removes the saved directory contacts. */
    public void deleteSyncedContacts() {
        daoSession.runInTx(() -> deleteContacts("\"TYPE\" = ?", TYPE_DIRECTORY));
    }

    /** Deletes the contacts matching the condition (on CONTACT columns) with their related rows. */
    private void deleteContacts(String condition, Object... args) {
        // The related rows are deleted first because their selection reads CONTACT; once the
        // contacts are gone the subquery would find nothing.
        String ids = "SELECT \"CONTACT_ID\" FROM \"CONTACT\" WHERE " + condition;
        db.execSQL("DELETE FROM \"CONTACT_NUMBER\" WHERE \"CONTACT_ID\" IN (" + ids + ")", args);
        db.execSQL("DELETE FROM \"CONTACT_DETAILS\" WHERE \"CONTACT_ID\" IN (" + ids + ")", args);
        db.execSQL("DELETE FROM \"CONTACT_ADDRESS\" WHERE \"CONTACT_ID\" IN (" + ids + ")", args);
        db.execSQL("DELETE FROM \"CONTACT\" WHERE " + condition, args);
        // Raw SQL goes around the session caches, so cached contacts, details and addresses are
        // dropped so that the deleted rows are not served again. Numbers have no key and are not
        // cached.
        daoSession.getContactDao().detachAll();
        daoSession.getContactDetailsDao().detachAll();
        daoSession.getContactAddressDao().detachAll();
    }

    /** The UCaaS subscriber of a contact, by user (contact) id or else by IMP id. */
    public UCaaSSubscriberDetails findSubscriber(String userId, String impId) {
        UCaaSSubscriberDetailsDao dao = daoSession.getUCaaSSubscriberDetailsDao();
        UCaaSSubscriberDetails details = null;
        if (!TextUtils.isEmpty(userId)) {
            details = dao.load(userId);
        }
        if (details == null && !TextUtils.isEmpty(impId)) {
            details = first(dao.queryBuilder()
                    .where(new WhereCondition.StringCondition("T.\"IMPID\" = ? COLLATE NOCASE", impId))
                    .limit(1).list());
        }
        return details;
    }

    // ---- vCards

    public VCardBean getVCard(String contactId) {
        if (TextUtils.isEmpty(contactId)) {
            return null;
        }
        return (VCardBean) daoSession.getVCardDao().load(contactId);
    }

    @SuppressWarnings("unchecked")
    public void saveVCard(VCardBean vCard) {
        if (vCard != null && vCard.getContactId() != null) {
            daoSession.getVCardDao().insertOrReplace(vCard);
        }
    }

    // ---- favorites (FAVORITE.CONTACT_ID holds the contact's private id, or its contact id)

    public void saveFavorites(List<ContactFavorite> favorites) {
        daoSession.getFavoriteDao().insertOrReplaceInTx(favorites);
    }

    /** Favorite contacts in favorite order. */
    public List<Contact> getFavoriteContacts() {
        return daoSession.getContactDao().queryRaw(" JOIN \"FAVORITE\" F ON (F.\"CONTACT_ID\" = T.\"PRIVATE_ID\""
                + " OR F.\"CONTACT_ID\" = T.\"CONTACT_ID\") ORDER BY F.\"FAVORITE_SEQUENCE\"");
    }

    public List<Contact> getFavorites() {
        return getFavoriteContacts();
    }

    public boolean isFavoriteByPrivateId(String privateId) {
        if (TextUtils.isEmpty(privateId)) {
            return false;
        }
        return daoSession.getFavoriteDao().queryBuilder()
                .where(FavoriteDao.Properties.contactId.eq(privateId)).count() > 0;
    }

    public boolean isFavoriteByContactId(String contactId) {
        if (TextUtils.isEmpty(contactId)) {
            return false;
        }
        return daoSession.getFavoriteDao().queryBuilder()
                .where(new WhereCondition.StringCondition("(T.\"CONTACT_ID\" = ? OR T.\"CONTACT_ID\" IN"
                        + " (SELECT C.\"PRIVATE_ID\" FROM \"CONTACT\" C WHERE C.\"CONTACT_ID\" = ?))", contactId, contactId))
                .count() > 0;
    }

    public boolean isFavoriteByImpId(String impId) {
        if (TextUtils.isEmpty(impId)) {
            return false;
        }
        return daoSession.getFavoriteDao().queryBuilder()
                .where(new WhereCondition.StringCondition("T.\"CONTACT_ID\" IN (SELECT C.\"PRIVATE_ID\" FROM \"CONTACT\" C"
                        + " WHERE C.\"IMP_ID\" = ? COLLATE NOCASE UNION SELECT C.\"CONTACT_ID\" FROM \"CONTACT\" C"
                        + " WHERE C.\"IMP_ID\" = ? COLLATE NOCASE)", impId, impId))
                .count() > 0;
    }

    /** Adds the contact (by its private id when it has one) after the existing favorites. */
    public void addFavorite(String contactId) {
        if (TextUtils.isEmpty(contactId)) {
            return;
        }
        Contact contact = daoSession.getContactDao().load(contactId);
        ContactFavorite favorite = new ContactFavorite();
        // The private id is preferred, since favorite rows hold the private id when the contact
        // has one.
        favorite.setContactId(contact != null && !TextUtils.isEmpty(contact.getPrivateId()) ? contact.getPrivateId() : contactId);
        // The sequence is the number of favorites before the insert, so a new favorite sorts last;
        // with 3 stored, it gets 3.
        favorite.setFavoriteSequence((int) daoSession.getFavoriteDao().count());
        daoSession.getFavoriteDao().insertOrReplace(favorite);
    }

    /** Removes the favorite row with this id (a private id). */
    public void removeFavoriteByContactId(String id) {
        if (!TextUtils.isEmpty(id)) {
            daoSession.getFavoriteDao().deleteByKey(id);
        }
    }

    /** Removes the favorite of the contact with this contact id. */
    public void removeFavorite(String contactId) {
        if (TextUtils.isEmpty(contactId)) {
            return;
        }
        // Removes the favorite whether it was stored by contact id or by the contact's private id.
        daoSession.getFavoriteDao().queryBuilder()
                .where(new WhereCondition.StringCondition("(T.\"CONTACT_ID\" = ? OR T.\"CONTACT_ID\" IN"
                        + " (SELECT C.\"PRIVATE_ID\" FROM \"CONTACT\" C WHERE C.\"CONTACT_ID\" = ?))", contactId, contactId))
                .buildDelete().executeDeleteWithoutDetachingEntities();
        // The delete bypasses the session cache, so cached favorites are dropped.
        daoSession.getFavoriteDao().detachAll();
    }

    // ---- groups

    public List<Group> getGroups() {
        return daoSession.getGroupDao().queryBuilder().orderAsc(GroupDao.Properties.groupSequence).list();
    }

    public List<Group> getGroupsById(String groupId) {
        if (groupId == null) {
            return new ArrayList<>();
        }
        return daoSession.getGroupDao().queryBuilder().where(GroupDao.Properties.groupId.eq(groupId)).list();
    }

    /** Groups the contact with this private id belongs to. */
    public List<Group> getGroupsForContact(String privateId) {
        if (privateId == null) {
            return new ArrayList<>();
        }
        return daoSession.getGroupDao().queryBuilder()
                .where(new WhereCondition.StringCondition("T.\"GROUP_ID\" IN (SELECT M.\"GROUP_ID\" FROM \"GROUP_MEMBER\" M"
                        + " WHERE M.\"CONTACT_PRIVATE_ID\" = ?)", privateId))
                .orderAsc(GroupDao.Properties.groupSequence).list();
    }

    /** Saves the groups with their members. */
    public void saveGroups(final List<Group> groups) {
        daoSession.runInTx(() -> {
            for (Group group : groups) {
                daoSession.getGroupDao().insertOrReplace(group);
                List<GroupMember> members = group.getGroupMembers();
                if (members != null) {
                    // Members missing from the list are not removed.
                    daoSession.getGroupMemberDao().insertOrReplaceInTx(members);
                }
            }
        });
    }

    public void insertGroup(Group group) {
        daoSession.getGroupDao().insertOrReplace(group);
    }

    public void deleteGroup(final Group group) {
        daoSession.runInTx(() -> {
            daoSession.getGroupDao().deleteByKey(group.getGroupId());
            deleteGroupMembers(group.getGroupId());
        });
    }

    public void deleteGroupMembers(String groupId) {
        if (groupId == null) {
            return;
        }
        daoSession.getGroupMemberDao().queryBuilder().where(GroupMemberDao.Properties.groupId.eq(groupId))
                .buildDelete().executeDeleteWithoutDetachingEntities();
        daoSession.getGroupMemberDao().detachAll();
    }

    public void updateGroupMembers(List<GroupMember> groupMembers) {
        daoSession.getGroupMemberDao().insertOrReplaceInTx(groupMembers);
    }

    /** Makes the contact a member of exactly the given groups. */
    public void updateContactGroups(final Contact contact, final List<Group> groups) {
        final String privateId = contact.getPrivateId();
        if (TextUtils.isEmpty(privateId)) {
            return;
        }
        daoSession.runInTx(() -> {
            GroupMemberDao dao = daoSession.getGroupMemberDao();
            // Every membership of the contact is removed before the new ones are added: an empty
            // or null list leaves it in no group.
            dao.queryBuilder().where(GroupMemberDao.Properties.contactPrivateId.eq(privateId))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
            dao.detachAll();
            if (groups != null) {
                for (Group group : groups) {
                    // A null id lets the database assign the member row's id.
                    dao.insert(new GroupMember(null, group.getGroupId(), privateId));
                }
            }
        });
    }

    // ---- locations

    /** Saved locations, most recently used first. */
    public List<Location2> getLocations() {
        return daoSession.getLocationDao().queryBuilder().orderDesc(LocationDao.Properties.lastusedTS).list();
    }

    /** Stores the location as the most recently used one; a new location gets its id here. */
    public void saveLocation(Location2 location) {
        // The timestamp is set before the insert so that getLocations lists this location first.
        location.setLastUsedTs(System.currentTimeMillis());
        daoSession.getLocationDao().insertOrReplace(location);
    }

    /**
     * Keeps the first max locations of the list (newest first): unsaved ones among them are saved,
     * those beyond are deleted. Returns the kept part.
     */
    public List<Location2> trimLocations(final List<Location2> locations, final int max) {
        final List<Location2> kept = new ArrayList<>();
        daoSession.runInTx(() -> {
            for (int i = 0; i < locations.size(); i++) {
                Location2 location = locations.get(i);
                // With max at 0 or below every location in the list is deleted.
                if (i < max) {
                    // Locations that were already saved and are kept are not saved again, so their
                    // last-used time stays the same.
                    if (location.getId() == null) {
                        saveLocation(location);
                    }
                    kept.add(location);
                } else {
                    deleteLocation(location);
                }
            }
        });
        return kept;
    }

    public void deleteLocation(Location2 location) {
        if (location != null && location.getId() != null) {
            daoSession.getLocationDao().deleteByKey(location.getId());
        }
    }

    // ---- messages

    public MessageBean getMessageById(String msgId) {
        if (TextUtils.isEmpty(msgId)) {
            return null;
        }
        return daoSession.getMessageDao().load(msgId);
    }

    public void markMessageRead(String msgId) {
        MessageBean message = getMessageById(msgId);
        if (message != null) {
            message.setMsgStatus(STATUS_READ);
            daoSession.getMessageDao().update(message);
        }
    }

    /** Number of stored messages of a conversation. */
    public int getMessageCount(String windowId) {
        if (windowId == null) {
            return 0;
        }
        return (int) daoSession.getMessageDao().queryBuilder()
                .where(MessageDao.Properties.windowId.eq(windowId)).count();
    }

    private QueryBuilder<MessageBean> unreadMessages() {
        return daoSession.getMessageDao().queryBuilder()
                .where(MessageDao.Properties.isSender.eq(false), MessageDao.Properties.msgStatus.eq(STATUS_UNREAD));
    }

    public int getUnreadMessageCount() {
        return (int) unreadMessages().count();
    }

    public int getUnreadCountForConversation(String windowId) {
        if (windowId == null) {
            return 0;
        }
        return (int) unreadMessages().where(MessageDao.Properties.windowId.eq(windowId)).count();
    }

    /** Quotes a value as an SQL literal, for the lists passed to getUnreadCountsByWindow. */
    public String quoteValue(String value) {
        // The value is wrapped in single quotes and any quote in it is doubled: it's becomes
        // 'it''s'.
        return value == null ? "NULL" : DatabaseUtils.sqlEscapeString(value);
    }

    /**
     * Unread counts per conversation for a comma separated list of quoteValue literals; the
     * literals are read back into values and bound as parameters.
     */
    public Map<String, Integer> getUnreadCountsByWindow(CharSequence quotedWindowIds) {
        Map<String, Integer> counts = new HashMap<>();
        List<String> windowIds = parseQuotedList(quotedWindowIds);
        // SQLite allows at most 999 parameters per statement
        for (int start = 0; start < windowIds.size(); start += 900) {
            List<String> chunk = windowIds.subList(start, Math.min(start + 900, windowIds.size()));
            StringBuilder sql = new StringBuilder("SELECT \"WINDOW_ID\", COUNT(*) FROM \"MESSAGE\" WHERE \"IS_SENDER\" = ?"
                    + " AND \"MSG_STATUS\" = ? AND \"WINDOW_ID\" IN (");
            String[] args = new String[chunk.size() + 2];
            // IS_SENDER false is stored as 0.
            args[0] = "0";
            args[1] = String.valueOf(STATUS_UNREAD);
            for (int i = 0; i < chunk.size(); i++) {
                sql.append(i == 0 ? "?" : ",?");
                args[i + 2] = chunk.get(i);
            }
            sql.append(") GROUP BY \"WINDOW_ID\"");
            Cursor cursor = db.rawQuery(sql.toString(), args);
            try {
                while (cursor.moveToNext()) {
                    // Conversations with no unread messages get no entry, not a 0.
                    counts.put(cursor.getString(0), cursor.getInt(1));
                }
            } finally {
                cursor.close();
            }
        }
        return counts;
    }

    /**
     * Only the quoted literals are taken. A doubled quote inside a literal stands for one quote,
     * and a literal with no closing quote runs to the end. Example: 'a','it''s',NULL gives [a,
     * it's].
     */
    private static List<String> parseQuotedList(CharSequence list) {
        List<String> values = new ArrayList<>();
        if (list == null) {
            return values;
        }
        int i = 0;
        int length = list.length();
        while (i < length) {
            char c = list.charAt(i);
            if (c == '\'') {
                StringBuilder value = new StringBuilder();
                i++;
                while (i < length) {
                    char v = list.charAt(i);
                    if (v == '\'') {
                        if (i + 1 < length && list.charAt(i + 1) == '\'') {
                            value.append('\'');
                            i += 2;
                            continue;
                        }
                        i++;
                        break;
                    }
                    value.append(v);
                    i++;
                }
                values.add(value.toString());
            } else {
                // separators and NULL entries are skipped
                i++;
            }
        }
        return values;
    }

    /** Latest messages of a conversation, newest first, optionally of one type. */
    public ArrayList<MessageBean> getMessagesByThread(String windowId, int limit, String type) {
        if (windowId == null) {
            return new ArrayList<>();
        }
        QueryBuilder<MessageBean> queryBuilder = daoSession.getMessageDao().queryBuilder()
                .where(MessageDao.Properties.windowId.eq(windowId));
        if (!TextUtils.isEmpty(type)) {
            queryBuilder.where(MessageDao.Properties.type.eq(type));
        }
        return new ArrayList<>(queryBuilder.orderDesc(MessageDao.Properties.createdTs).limit(limit).list());
    }

    /**
     * Latest messages of a room's group chat, newest first: the room conversation itself (window id
     * equal to or starting with the room id) or group chat messages with the room owner.
     */
    public ArrayList<MessageBean> getConversationMessages(String roomId, String ownerImpId, int limit) {
        if (TextUtils.isEmpty(roomId)) {
            return new ArrayList<>();
        }
        // Without an owner the room id is matched against FROM and TO.
        String owner = ownerImpId != null ? ownerImpId : roomId;
        return new ArrayList<>(daoSession.getMessageDao().queryBuilder()
                .where(MessageDao.Properties.type.eq("groupchat"),
                        new WhereCondition.StringCondition("(T.\"WINDOW_ID\" = ? COLLATE NOCASE OR T.\"WINDOW_ID\" LIKE ? ESCAPE '\\'"
                                + " OR T.\"FROM\" = ? COLLATE NOCASE OR T.\"TO\" = ? COLLATE NOCASE)",
                                roomId, escapeLike(roomId) + "%", owner, owner))
                .orderDesc(MessageDao.Properties.createdTs).limit(limit).list());
    }

    // ---- attachments

    public AttachmentBean getAttachment(String attachmentId) {
        if (TextUtils.isEmpty(attachmentId)) {
            return null;
        }
        return daoSession.getAttachmentDao().load(attachmentId);
    }

    public AttachmentBean getAttachmentById(String attachmentId) {
        return getAttachment(attachmentId);
    }

    public AttachmentBean getAttachmentByMessageId(String msgId) {
        if (msgId == null) {
            return null;
        }
        return first(daoSession.getAttachmentDao().findByMsgId(msgId));
    }

    /** Saves the attachment row and its renditions. */
    public void updateAttachment(final AttachmentBean attachment) {
        daoSession.runInTx(() -> {
            daoSession.getAttachmentDao().insertOrReplace(attachment);
            saveRendition(attachment.getAttachmentId(), attachment.getLowRes(), AttachmentBean.RESOLUTION_LOW);
            saveRendition(attachment.getAttachmentId(), attachment.getOriginal(), AttachmentBean.RESOLUTION_ORIGINAL);
        });
    }

    private void saveRendition(String attachmentId, AttachmentDataRecord data, String resolutionType) {
        if (data != null) {
            // The copy carries the parent's attachment id and the given resolution type.
            saveAttachmentData(new AttachmentDataRecord(attachmentId, data.getUrl(), data.getUrlExpiry(), data.getKey(),
                    data.getType(), data.getSize(), data.getChecksum(), resolutionType));
        }
    }

    public void updateAttachmentState(String attachmentId, AttachmentManager.TransferState state) {
        AttachmentBean attachment = getAttachment(attachmentId);
        if (attachment != null) {
            // The state is stored by ordinal, so reordering TransferState changes the meaning of
            // rows already stored.
            attachment.setState(state.ordinal());
            daoSession.getAttachmentDao().update(attachment);
        }
    }

    /** Stores a data record, replacing the one of the same attachment and resolution type. */
    public void saveAttachmentData(final AttachmentDataRecord data) {
        if (data.getAttachmentId() == null) {
            return;
        }
        daoSession.runInTx(() -> {
            AttachmentDataDao dao = daoSession.getAttachmentDataDao();
            // An unset resolution type needs isNull, because "= NULL" would never match in SQL.
            dao.queryBuilder().where(AttachmentDataDao.Properties.attachmentId.eq(data.getAttachmentId()),
                    data.getResolutionType() == null ? AttachmentDataDao.Properties.resolutionType.isNull()
                            : AttachmentDataDao.Properties.resolutionType.eq(data.getResolutionType()))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
            dao.insert(data);
        });
    }

    /** The data record of an attachment, the upload record (no resolution type) first. */
    public AttachmentDataRecord getAttachmentData(String attachmentId) {
        if (attachmentId == null) {
            return null;
        }
        return first(daoSession.getAttachmentDataDao().queryBuilder()
                .where(AttachmentDataDao.Properties.attachmentId.eq(attachmentId))
                .orderRaw("T.\"RESOLUTION_TYPE\" IS NOT NULL").limit(1).list());
    }

    // ---- MUC queue entries (type 1 own events, 2 guest join, 3 invites, 4 access requests)

    /** Entries of a type, oldest first, optionally with one action. */
    public List<MUCInfo> getMucInfosByType(int type, String action) {
        QueryBuilder<MUCInfo> queryBuilder = daoSession.getMucInfoDao().queryBuilder()
                .where(MUCInfoDao.Properties.mucInfoType.eq(type));
        if (action != null) {
            queryBuilder.where(MUCInfoDao.Properties.action.eq(action));
        }
        return queryBuilder.orderAsc(MUCInfoDao.Properties.createdTs).list();
    }

    /** Pending guest joins and access requests that have not timed out, newest first. */
    public List<MUCInfo> getRecentMucInfos() {
        return daoSession.getMucInfoDao().queryBuilder()
                .where(new WhereCondition.StringCondition("(T.\"MUC_INFO_TYPE\" = ? OR (T.\"MUC_INFO_TYPE\" = ? AND T.\"ACTION\" = ?))",
                                2, 4, "join_request"),
                        new WhereCondition.StringCondition("(T.\"CREATED_TS\" IS NULL OR T.\"TIMEOUT\" IS NULL"
                                + " OR T.\"CREATED_TS\" + T.\"TIMEOUT\" * 1000 > CAST(? AS INTEGER))", System.currentTimeMillis()))
                .orderDesc(MUCInfoDao.Properties.createdTs).list();
    }

    /** Deletes the entries of a type from or about one user (participant nick or inviter JID). */
    public void deleteMucInfos(String userId, int type, String action) {
        if (userId == null) {
            return;
        }
        QueryBuilder<MUCInfo> queryBuilder = daoSession.getMucInfoDao().queryBuilder()
                .where(MUCInfoDao.Properties.mucInfoType.eq(type),
                        new WhereCondition.StringCondition("(T.\"PARTICIPANT_NICK\" = ? OR T.\"INVITER_JID\" = ?)", userId, userId));
        if (action != null) {
            queryBuilder.where(MUCInfoDao.Properties.action.eq(action));
        }
        queryBuilder.buildDelete().executeDeleteWithoutDetachingEntities();
    }

    public void saveMucInfos(final List<? extends MUCBaseInfo> infos) {
        daoSession.runInTx(() -> {
            for (MUCBaseInfo info : infos) {
                saveMucInfoInTx(info);
            }
        });
    }

    public void saveMucInfo(final MUCInfo info) {
        daoSession.runInTx(() -> saveMucInfoInTx(info));
    }

    /** Stores an entry, replacing a stored one of the same room, type, users and action. */
    private void saveMucInfoInTx(MUCBaseInfo info) {
        MUCInfo mucInfo;
        if (info instanceof MUCInfo) {
            mucInfo = (MUCInfo) info;
        } else {
            // Entries of another MUCBaseInfo type are copied into a MUCInfo so that the DAO can
            // store them.
            mucInfo = new MUCInfo(info.getRoomJid(), info.getMucInfoType(), info.getParticipantNick(), info.getFirstName(),
                    info.getLastName(), info.getRole(), info.getPhoneId(), info.getAction(), info.getPnId(), info.getGuestJID(),
                    info.getTimeout(), info.getIqId(), info.getInviterJid(), info.getParticipant(), info.getCreatedTs(),
                    info.getStatus(), info.getErrorCode(), info.getErrorType(), info.getMucKey());
            mucInfo.setParticipants(info.getParticipants());
        }
        // IS instead of = makes NULL columns match NULL values, so an entry without a nick,
        // inviter or action still replaces its stored twin.
        db.execSQL("DELETE FROM \"MUCINFO\" WHERE \"ROOM_JID\" IS ? AND \"MUC_INFO_TYPE\" IS ? AND \"PARTICIPANT_NICK\" IS ?"
                        + " AND \"INVITER_JID\" IS ? AND \"ACTION\" IS ?",
                new Object[]{mucInfo.getRoomJid(), mucInfo.getMucInfoType(), mucInfo.getParticipantNick(),
                        mucInfo.getInviterJid(), mucInfo.getAction()});
        daoSession.getMucInfoDao().insert(mucInfo);
    }
}
