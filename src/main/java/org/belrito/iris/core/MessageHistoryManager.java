package org.belrito.iris.core;

import android.app.NotificationManager;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.http.HashUtils;
import com.belrito.android.umslibrary.model.JID;
import com.belrito.android.umslibrary.model.Message;
import com.belrito.android.umslibrary.model.attachment.Attachment;
import com.belrito.android.umslibrary.request.MessageListRequest;
import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.attachments.AttachmentDownloadManager;
import org.belrito.iris.attachments.AttachmentManager;
import org.belrito.iris.datamodel.db.AttachmentBean;
import org.belrito.iris.datamodel.db.AttachmentDataRecord;
import org.belrito.iris.datamodel.db.DaoMaster;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.MUCInfo;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.datamodel.db.MessageDao;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;

/**
 * The chat message store: conversations, unread counts and read state over the MESSAGE table,
 * the observers of message changes, and the read receipts sent to UMS (kept while offline).
 * Message status: 1 unread, 2 read or sent, 8 failed, 16 pending.
 */
public class MessageHistoryManager {

    private static final String TAG = "MessageHistoryManager";

    private static MessageHistoryManager instance;

    private DatabaseManager sessionOwner;
    private MessageDao messageDao;
    /**
     * These are read receipt ids not yet sent. Access is guarded by locking the list itself, not
     * the manager.
     */
    private final List<String> offlineReadIds = new ArrayList<>();

    public static synchronized MessageHistoryManager getInstance() {
        if (instance == null) {
            instance = new MessageHistoryManager();
        }
        return instance;
    }

    /**
     * This drops the singleton too, so the next getInstance() builds a fresh manager with an empty
     * receipt queue.
     */
    public synchronized void reset() {
        offlineReadIds.clear();
        sessionOwner = null;
        messageDao = null;
        instance = null;
    }

    private Context context() {
        return IrisUtils.getContext();
    }

    private DatabaseManager db() {
        return ((IrisApp) context().getApplicationContext()).getDatabaseManager();
    }

    /**
     * A DAO on the manager's database for the writes and queries the manager does not offer;
     * after writing through it the manager's cached entities are dropped (restoreDatabase).
     */
    private synchronized MessageDao dao(DatabaseManager db) {
        // The comparison is by reference: a different DatabaseManager gets a new DAO, so a DAO is
        // never used on another database.
        if (messageDao == null || sessionOwner != db) {
            messageDao = new DaoMaster(db.getWritableDb()).newSession().getMessageDao();
            sessionOwner = db;
        }
        return messageDao;
    }

    private void notifyChange(DatabaseManager db, int uriId, String suffix) {
        // Cached entities are dropped before observers are told, so a query run from onChange
        // reads the rows just written.
        db.restoreDatabase();
        // The URI is the string resource plus the suffix, e.g. the messageupdate string followed
        // by "/server".
        db.dispatchChange(false, Uri.parse(context().getString(uriId) + suffix));
    }

    // region observers

    public void registerObserver(String key, ContentObserver observer) {
        DatabaseManager db = db();
        if (db != null) {
            db.registerObserver(key, observer);
        }
    }

    /**
     * Removes the observer registered under the key.
     */
    public void removeMessage(String key) {
        DatabaseManager db = db();
        if (db != null) {
            db.unregisterObserver(key);
        }
    }

    // endregion

    // region reading

    public MessageBean getMessage(String msgId) {
        DatabaseManager db = db();
        return db != null ? db.getMessageById(msgId) : null;
    }

    public int getMessageCount(String windowId) {
        DatabaseManager db = db();
        return db != null ? db.getMessageCount(windowId) : 0;
    }

    public int getUnreadCount(String windowId) {
        DatabaseManager db = db();
        return db != null ? db.getUnreadCountForConversation(windowId) : 0;
    }

    public int getUnreadMessageCount() {
        DatabaseManager db = db();
        return db != null ? db.getUnreadMessageCount() : 0;
    }

    /**
     * Number of conversations holding unread received messages.
     */
    public int getUnreadConversationCount() {
        DatabaseManager db = db();
        if (db == null) {
            return 0;
        }
        // This counts received (IS_SENDER 0) unread (status 1) rows per conversation; a
        // conversation with five unread messages counts once.
        Cursor cursor = db.getWritableDb().rawQuery("SELECT COUNT(DISTINCT \"WINDOW_ID\") FROM \"MESSAGE\""
                + " WHERE \"IS_SENDER\" = ? AND \"MSG_STATUS\" = ?", new String[]{"0", "1"});
        try {
            // COUNT always yields one row; the 0 fallback covers a cursor without one.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * The messages of one conversation, oldest first.
     */
    public ArrayList<MessageBean> getMessages(String windowId) {
        DatabaseManager db = db();
        if (db == null || windowId == null) {
            return new ArrayList<>();
        }
        // A null windowId returns an empty list rather than querying for NULL.
        return new ArrayList<>(dao(db).queryBuilder().where(MessageDao.Properties.windowId.eq(windowId))
                .orderAsc(MessageDao.Properties.createdTs).list());
    }

    /**
     * The newest message of every conversation, newest conversation first.
     */
    public ArrayList<MessageBean> getAllMessages() {
        DatabaseManager db = db();
        if (db == null) {
            return new ArrayList<>();
        }
        // T is the alias greenDAO gives the table in queryRaw. The correlated subquery keeps each
        // conversation's newest rows. Messages sharing that timestamp all match, hence the
        // de-duplication below.
        List<MessageBean> latest = dao(db).queryRaw("WHERE T.\"CREATED_TS\" = (SELECT MAX(M.\"CREATED_TS\") FROM \"MESSAGE\" M"
                + " WHERE M.\"WINDOW_ID\" = T.\"WINDOW_ID\") ORDER BY T.\"CREATED_TS\" DESC");
        Map<String, MessageBean> byWindow = new LinkedHashMap<>();
        for (MessageBean message : latest) {
            // Only the first of tied rows is kept; LinkedHashMap keeps the descending order of the
            // query.
            if (!byWindow.containsKey(message.getWindowId())) {
                byWindow.put(message.getWindowId(), message);
            }
        }
        return new ArrayList<>(byWindow.values());
    }

    /**
     * The stored events of the room the conversation belongs to.
     */
    public ArrayList<MUCInfo> getMucRooms(String conversationId) {
        ArrayList<MUCInfo> rooms = new ArrayList<>();
        DatabaseManager db = db();
        if (db == null || conversationId == null) {
            return rooms;
        }
        for (MUCInfo info : db.getMucInfosByType(1, null)) {
            // Room JIDs are matched ignoring case.
            if (conversationId.equalsIgnoreCase(info.getRoomJid())) {
                rooms.add(info);
            }
        }
        return rooms;
    }

    // endregion

    // region conversation ids

    /**
     * Sets the conversation id from the finished message: the other party of a one-to-one or room
     * chat, else a hash of the type and the sorted members including the user (with
     * "-groupalert" appended for alerts), the same way thread ids of group messages are built.
     */
    public void resolveWindowId(MessageBean message) {
        String type = message.getType();
        String self = HttpManager.getInstance().getCurrentJid();
        // An empty type is treated like chat.
        if (TextUtils.isEmpty(type) || "chat".equalsIgnoreCase(type) || "groupchat".equalsIgnoreCase(type)) {
            // A message counts as outgoing if it is flagged as sent or is from the current JID,
            // ignoring case. Its conversation is then the recipient.
            boolean outgoing = message.isSender() || (self != null && self.equalsIgnoreCase(message.getFrom()));
            message.setWindowId(outgoing ? message.getTo() : message.getFrom());
            return;
        }
        List<String> members = new ArrayList<>();
        if (message.getMembers() != null) {
            for (JID jid : message.getMembers()) {
                members.add(jid.getJid());
            }
        } else if (!TextUtils.isEmpty(message.getTo())) {
            members.add(message.getTo());
        }
        // The user is added once, so sender and recipients build the same member set.
        if (!TextUtils.isEmpty(self) && !members.contains(self)) {
            members.add(self);
        }
        // Sorting makes the id independent of member order: type "group" with bob@x, amy@x and
        // user cat@x hashes "groupamy@xbob@xcat@x".
        Collections.sort(members);
        StringBuilder text = new StringBuilder(type);
        for (String member : members) {
            text.append(member);
        }
        String windowId = HashUtils.hash(text.toString().toLowerCase());
        if ("groupalert".equalsIgnoreCase(type)) {
            // The suffix is added after hashing, so alert conversation ids always end in
            // "-groupalert".
            windowId += "-groupalert";
        }
        message.setWindowId(windowId);
    }

    // endregion

    // region writing

    /**
     * Stores messages read from the server. Missing sender flags, status and conversation ids
     * are derived: the user's own messages count as sent, others as unread. Attachments of
     * received messages are stored as waiting for download (the user taps to fetch them) and,
     * unless the auto-download setting is "never", their download starts.
     */
    public void saveMessages(List<Message> messages) {
        DatabaseManager db = db();
        if (db == null || messages == null || messages.isEmpty()) {
            return;
        }
        String self = HttpManager.getInstance().getCurrentJid();
        List<MessageBean> beans = new ArrayList<>();
        List<AttachmentBean> received = new ArrayList<>();
        for (Message message : messages) {
            MessageBean bean = new MessageBean(message);
            // The sender flag is always recomputed from the current JID. With no JID, every
            // message counts as received.
            bean.setIsSender(!TextUtils.isEmpty(self) && self.equalsIgnoreCase(message.getFrom()));
            if (bean.getMsgStatus() == null) {
                // A status sent by the server is kept; only a missing one is derived.
                bean.setMsgStatus(bean.isSender() ? 2 : 1);
            }
            if (TextUtils.isEmpty(bean.getWindowId())) {
                resolveWindowId(bean);
            }
            beans.add(bean);
            // Attachments are stored only if none exist yet for this message. Saving the same
            // message again therefore neither resets their state nor restarts a download.
            if (!bean.isSender() && message.getAttachmentsList() != null && db.getAttachmentByMessageId(bean.getMsgId()) == null) {
                received.addAll(storeAttachments(db, bean.getMsgId(), message.getAttachmentsList()));
            }
        }
        // Rows with an existing key are replaced, not duplicated, all in one transaction.
        dao(db).insertOrReplaceInTx(beans);
        notifyChange(db, R.string.messageupdate, "/server");
        // Setting 0 is "never". Downloads start only after the messages are stored and observers
        // notified.
        if (PreferenceUtil.getUserInt("AUTODOWNLOAD_OPTIONS", 0) != 0) {
            for (AttachmentBean attachment : received) {
                // Only attachments with an original-resolution key can be downloaded; others stay
                // waiting.
                if (attachment.getOriginal() != null && !TextUtils.isEmpty(attachment.getOriginal().getKey())) {
                    AttachmentDownloadManager.getInstance().startDownload(attachment, attachment.getOriginal().getKey(), true);
                }
            }
        }
    }

    /** The attachments of a received message, stored under ids made from the message id. */
    private List<AttachmentBean> storeAttachments(DatabaseManager db, String msgId, List<Attachment> attachments) {
        List<AttachmentBean> stored = new ArrayList<>();
        for (int i = 0; i < attachments.size(); i++) {
            Attachment attachment = attachments.get(i);
            // Ids are the message id plus the list index, e.g. "m42_0", "m42_1". They stay the
            // same as long as the attachment order does.
            AttachmentBean bean = new AttachmentBean(msgId + "_" + i, msgId, attachment.getTitle(), attachment.getThumbnail(), null,
                    AttachmentManager.TransferState.STATE_DOWNLOAD_INPROGRESS.ordinal(), null);
            if (attachment.getLowResolution() != null) {
                bean.setLowRes(new AttachmentDataRecord(attachment.getLowResolution()));
            }
            if (attachment.getOriginalResolution() != null) {
                bean.setOriginal(new AttachmentDataRecord(attachment.getOriginalResolution()));
            }
            db.updateAttachment(bean);
            stored.add(bean);
        }
        return stored;
    }

    /**
     * Stores an outgoing message with the given status (16 pending, 2 sent, 8 failed).
     */
    public void saveOutgoingMessage(Message message, int status) {
        DatabaseManager db = db();
        if (db == null) {
            return;
        }
        // A MessageBean is stored and changed in place; any other Message is copied into a new
        // bean.
        MessageBean bean = message instanceof MessageBean ? (MessageBean) message : new MessageBean(message);
        bean.setIsSender(true);
        bean.setMsgStatus(status);
        dao(db).insertOrReplace(bean);
        // Pending (16) signals a send on the send URI; every other status signals a status change.
        notifyChange(db, status == 16 ? R.string.messageupdate_send : R.string.messagestatusupdate, "");
    }

    /**
     * Stores a message whose attachment is still uploading, so it shows as pending until the
     * upload finishes and the message is sent.
     */
    public void sendAttachmentMessage(Message message, AttachmentBean attachment) {
        DatabaseManager db = db();
        if (db == null) {
            return;
        }
        // The attachment row is written first, so it exists when the pending message's change is
        // announced.
        db.updateAttachment(attachment);
        saveOutgoingMessage(message, 16);
    }

    public void updateReadState(String windowId, int status) {
        updateMessageStatus(windowId, status);
    }

    /**
     * Sets the status of the unread received messages of a conversation; marking them read also
     * sends the read receipts.
     */
    public void updateMessageStatus(String windowId, int status) {
        DatabaseManager db = db();
        if (db == null || windowId == null) {
            return;
        }
        // Only received messages with status 1 change. Sent, failed and already-read messages are
        // left as they are.
        updateStatus(db, dao(db).queryBuilder().where(MessageDao.Properties.windowId.eq(windowId),
                MessageDao.Properties.isSender.eq(false), MessageDao.Properties.msgStatus.eq(1)).list(), status);
    }

    public void updateAllMessageStatus(int status) {
        DatabaseManager db = db();
        if (db == null) {
            return;
        }
        updateStatus(db, dao(db).queryBuilder().where(MessageDao.Properties.isSender.eq(false),
                MessageDao.Properties.msgStatus.eq(1)).list(), status);
    }

    private void updateStatus(DatabaseManager db, List<MessageBean> messages, int status) {
        // Nothing matched, so there is no notification and no receipt.
        if (messages.isEmpty()) {
            return;
        }
        List<String> ids = new ArrayList<>();
        for (MessageBean message : messages) {
            message.setMsgStatus(status);
            ids.add(message.getMsgId());
        }
        dao(db).updateInTx(messages);
        notifyChange(db, R.string.messagestatusupdate, "");
        // Only status 2 (read) queues receipts. Ids are queued before sending, so when offline
        // they wait for a later sendOfflineReadMessages.
        if (status == 2) {
            synchronized (offlineReadIds) {
                offlineReadIds.addAll(ids);
            }
            sendOfflineReadMessages();
        }
    }

    /**
     * Sends the read receipts not sent yet, when the messaging server can be reached.
     */
    public void sendOfflineReadMessages() {
        List<MessageListRequest.MessageId> ids = new ArrayList<>();
        synchronized (offlineReadIds) {
            // While offline or while UMS is unreachable the queue is left intact.
            if (offlineReadIds.isEmpty() || !IrisUtils.isNetworkAvailable() || !HttpManager.getInstance().isUmsAvailable()) {
                return;
            }
            for (String id : offlineReadIds) {
                ids.add(new MessageListRequest.MessageId(id));
            }
            offlineReadIds.clear();
        }
        // The request is built and sent outside the lock, so the network call does not hold it.
        MessageListRequest request = new MessageListRequest();
        request.setMessages(ids);
        HttpManager.getInstance().markMessagesRead(request);
    }

    /**
     * Deletes the stored messages of a conversation and its notification.
     */
    public boolean deleteConversation(String windowId) {
        DatabaseManager db = db();
        if (db == null || windowId == null) {
            return false;
        }
        dao(db).queryBuilder().where(MessageDao.Properties.windowId.eq(windowId))
                .buildDelete().executeDeleteWithoutDetachingEntities();
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Tag windowId with id 5001 is the same pair cancelMessageNotifications cancels.
        manager.cancel(windowId, 5001);
        PreferenceUtil.removeUserKey("notification_unread_count_" + windowId);
        notifyChange(db, R.string.messageupdate, "");
        AppLogger.logDebug(TAG, "Deleted conversation " + windowId);
        return true;
    }

    /**
     * Cancels the chat notifications of all threads and clears their unread counters.
     */
    public void cancelMessageNotifications() {
        ArrayList<String> keys = PreferenceUtil.getUnreadCountKeys();
        if (keys == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        String prefix = "notification_unread_count_";
        for (String key : keys) {
            // The tag is the key minus the prefix, e.g. "notification_unread_count_abc" gives
            // "abc". Keys without the prefix are not cancelled, but all keys are removed below.
            if (key.startsWith(prefix)) {
                manager.cancel(key.substring(prefix.length()), 5001);
            }
        }
        PreferenceUtil.removeUserKeys(keys);
    }

    // endregion
}
