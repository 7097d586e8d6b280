package org.belrito.iris.service;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;

import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.JID;
import com.belrito.android.umslibrary.request.MessageListRequest;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.google.gson.Gson;
import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.datamodel.db.GroupMsgMember;
import org.belrito.iris.http.DnsResolver;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.push.IMHeadService;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.IrisUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Started service for an inline notification reply; each start reads the reply text, resolves the
 * original message and sends a reply to the same conversation.
 */
public class NotificationReplyService extends Service {

	private static final String logTag = NotificationReplyService.class.getSimpleName();
	private HttpManager serviceClient;
	private String windowId;
	private String domain;
	private String messageType;
	private String recipient;
	private List<GroupMsgMember> memberList;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		AppLogger.logDebug(logTag, "NotificationReplyService::" + "onStartCommand");
		// The system may redeliver a null intent when restarting the service; there is no reply to
		// send then.
		if (intent == null) {
			return START_NOT_STICKY;
		} else {
			AppLogger.logDebug(logTag, "NotificationReplyService::" + "onStartCommand 1");

			Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);

			CharSequence reply = null;

			if (remoteInput != null) {
				reply = remoteInput.getCharSequence("KEY_REPLY");
			}
			// An empty or missing reply stops the service at once, so no network call or
			// read-marking happens.
			if (TextUtils.isEmpty(reply)) {
				AppLogger.logDebug(logTag, "NotificationReplyService::" + "stopSelf");
				stopSelf();
				return START_NOT_STICKY;
			}

			final String msgId = intent.getStringExtra("msgId");
			final String threadId = intent.getStringExtra("threadId");
			final String sender = intent.getStringExtra("sender");
			final String finalComposedText = reply.toString();
			// Database lookups and the send run off the main thread; onStartCommand returns before
			// they finish.
			new Thread(new Runnable() {
				@Override
				public void run() {
					final IrisApp app = (IrisApp) getApplication();
					MessageBean messageBean = app.getDatabaseManager().getMessageById(msgId);
					// When the original message is not yet in the local database, a sync is
					// requested first and the lookup is retried once in the response; if it is
					// still absent, or the sync fails, the reply is dropped.
					if (messageBean == null) {
						AppLogger.logDebug(logTag, "NotificationReplyService::" + "messagebean is null");
						Callback<MessageResponse> sentCallback = new Callback<MessageResponse>() {
							@Override public void onResponse(Call<MessageResponse> messageResponse,
									Response<MessageResponse> response) {
								MessageBean messageBean = app.getDatabaseManager().getMessageById(msgId);
								if (messageBean != null) {
									handleReply(messageBean, finalComposedText, threadId, sender);
								}
							}

							@Override public void onFailure(Call<MessageResponse> messageResponse, Throwable error) {
							}
						};
						getServiceClient().checkUmsVersion(PreferenceUtil.getLastMhSyncTime(), sentCallback);
					} else {
						handleReply(messageBean, finalComposedText, threadId, sender);
						AppLogger.logDebug(logTag, "NotificationReplyService::" + "onStartCommand 2");
					}
				}
			}).start();
			// START_STICKY means the system may restart the service with a null intent, which the
			// first branch handles.
			return START_STICKY;

		}
	}

	/**
	 * Copies conversation details from the original message into fields that sendReply reads, so
	 * these fields must be set before sendReply is called.
	 */
	private void handleReply(MessageBean messageBean, String finalComposedText, String threadId, String sender) {

		windowId = messageBean.getWindowId();
		domain = messageBean.getDomain();
		messageType = messageBean.getType();
		// An explicit sender wins; otherwise the reply goes to the other party, which is "to" for
		// an outbound message and "from" for an inbound one.
		if (TextUtils.isEmpty(sender)) {
			if (IrisUtils.isOutboundMessage(messageBean)) {
				recipient = messageBean.getTo();
			} else {
				recipient = messageBean.getFrom();
			}

		} else {
			recipient = sender;
		}
		if (!TextUtils.isEmpty(messageType)) {
			// Only the three group types carry a member list; for other types memberList keeps any
			// value left by an earlier reply in this instance.
			if("groupalias".equalsIgnoreCase(messageType)||"groupalert".equalsIgnoreCase(messageType)||"groupbroadcast".equalsIgnoreCase(messageType)){
				memberList = messageBean.getMemberList();
			}
		}

		//send message
		sendReply(finalComposedText, null);

		//dismiss notification and mark message read
		NotificationManagerCompat.from(this.getApplicationContext()).cancel(threadId, 5001);
		MessageListRequest messageListRequest = new MessageListRequest();
		ArrayList<MessageListRequest.MessageId> messageIds = new ArrayList<MessageListRequest.MessageId>();
		messageIds.add(new MessageListRequest.MessageId(messageBean.getMsgId()));
		messageListRequest.setMessages(messageIds);
		HttpManager.getInstance().markMessagesRead(messageListRequest);
		((IrisApp) getApplication()).getDatabaseManager().markMessageRead(messageBean.getMsgId());

		// The per-thread counter is decremented but never goes below zero.
		int chatUnreadCount = PreferenceUtil.getUserInt("notification_unread_count_" + threadId, 0);
		if (chatUnreadCount > 0) {
			chatUnreadCount -= 1;
			PreferenceUtil.putUserInt("notification_unread_count_" + threadId, chatUnreadCount);
		}
		// The global count is recomputed from the database rather than decremented, so it reflects
		// the read-marking above.
		int unreadCount = ((IrisApp) getApplication()).getDatabaseManager().getUnreadMessageCount();
		PreferenceUtil.putUserInt("notification_unread_count", unreadCount);
		((IrisApp) getApplication()).refreshUnreadBadge();

		//update unread messages count
		notifyHeadsUp();

		stopSelf();
	}

	/**
	 * Asks the heads-up service to refresh its unread count only when overlay permission is
	 * granted, the preference is on and the app is in the background.
	 */
	public void notifyHeadsUp() {
		if(org.belrito.iris.core.PermissionManager.hasPermissions(new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW})) {
			boolean isHeadsUpEnabled = PreferenceUtil.readGlobalBoolean("IS_HEADSUP", false);
			if (isHeadsUpEnabled) {
				boolean isAppOnForeground = !((IrisApp) getApplication()).isAppInBackground();
				if (!isAppOnForeground) {
					Intent imheadIntent = new Intent(NotificationReplyService.this, IMHeadService.class);
					imheadIntent.setAction(getString(R.string.imhead_update_unreadcount));

					Bundle bundle = new Bundle();
					imheadIntent.putExtras(bundle);
					startService(imheadIntent);
				}
			}
		}
	}

	/**
	 * A null msgId gets a fresh random UUID as the message id.
	 */
	private void sendReply(String text, String msgId) {
		MessageBean messageBean = new MessageBean();
		messageBean.setTo(recipient);
		messageBean.setType(messageType);
		messageBean.setLang(IrisUtils.getLanguageCode());
		messageBean.setBody(text);
		if (msgId != null) {
			messageBean.setMsgId(msgId);
		} else {
			messageBean.setMsgId(UUID.randomUUID().toString());
		}
		messageBean.setWindowId(windowId);
		if (memberList != null) {
			ArrayList<JID> members = new ArrayList<JID>();
			for (GroupMsgMember member : memberList) {
				JID jid = new JID(member.getMemberId());
				members.add(jid);
			}
			messageBean.setMembers(members);
		}
		messageBean.setDomain(domain);
		messageBean.setFrom(HttpManager.getInstance().getCurrentJid());
		messageBean.setContactId(recipient);
		messageBean.setCreatedTs(System.currentTimeMillis());

		final SendMessageRequest sendMsgReq = new SendMessageRequest();
		sendMsgReq.setMessage(messageBean);
		reportSent(messageBean);
		HttpManager.getInstance().sendMessage(sendMsgReq);
	}

	private void reportSent(MessageBean message) {
		String type = message.getType();
		// Integer.MIN_VALUE marks "no member list" so it cannot be confused with an empty list of
		// size 0.
		int membersCount = (message.getMembers() != null) ? message.getMembers().size() : Integer.MIN_VALUE;
		Analytics.getInstance().trackMessageSent(type, membersCount);
	}

	/**
	 * Lazily configures the shared HttpManager from the stored JSON config on first use, then
	 * reuses it.
	 */
	private HttpManager getServiceClient() {
		if (serviceClient == null) {
			Gson gson = new Gson();
			serviceClient = HttpManager.getInstance();
			String userConfig = PreferenceUtil.getUserString("CONFIG_DATA", null);
			ConfigDetailsBean configDetailsBean = gson.fromJson(userConfig, ConfigDetailsBean.class);
			serviceClient.setCredentials(configDetailsBean);
			DnsResolver.setConfig(configDetailsBean);
			serviceClient.initUmsIfNeeded();
		}
		return serviceClient;
	}
}
