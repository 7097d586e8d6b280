package org.belrito.iris.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.interfaces.ChatItem;
import org.belrito.iris.core.MessageHistoryManager;
import org.belrito.iris.datamodel.db.MUCInfo;
import org.belrito.iris.datamodel.db.MessageBean;

/**
 * Used to load conversation messages asynchronously.
 */
public class ConversationLoader extends AsyncTaskLoader<List<ChatItem>> {

	private MessageHistoryManager messageStore;
	private List<ChatItem> conversations;
	private Context context;
	private String conversationId;

	public ConversationLoader(Context context) {
		super(context);
		this.context = context;
		IrisApp app = (IrisApp) this.context.getApplicationContext();
		this.messageStore = MessageHistoryManager.getInstance();
	}

	@Override
	public void onCanceled(List<ChatItem> data) {
		deliverConversations(data);
	}

	@Override
	public void deliverResult(List<ChatItem> data) {
		setConversations(data);
	}

	@Override
	public List<ChatItem> loadInBackground() {
		return loadConversations();
	}

	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}

	/**
	 * Loads the messages and MUC rooms of the conversation in the background
	 * and sets the balloon position of each message.
	 */
	public List<ChatItem> loadConversations() {
		List<ChatItem> conversationList = null;
		if (messageStore != null) {
			ArrayList<MessageBean> messages = messageStore
					.getMessages(conversationId);
			// Balloon positions are assigned only when there is at least one message.
			if(messages != null && messages != null && messages.size()>0){

				// Balloon positions: 1 start, 2 middle, 3 end
				MessageBean previousMessage = messages.get(0);
				// The first message always starts a group.
				previousMessage.setBalloonPosition(1);

				MessageBean nextMessage;
				MessageBean currentMessage;
				String previousMessageSender;
				String nextMessageSender;
				String currMessageSender;

				int messagesCount = messages.size();

				if(messagesCount > 1) {
					int cnt = messagesCount-1;
					// Covers the messages from the second to the second-to-last. Each is compared
					// with both neighbours: same sender on both sides means middle (2), same as
					// previous only means end (3), and otherwise start (1).
					for (int i=1;i< cnt;i++) {
						currentMessage = messages.get(i);

						previousMessageSender = messages.get(i-1).getSender();
						currMessageSender = currentMessage.getSender();
						nextMessageSender =  messages.get(i+1).getSender();

						// A missing sender on either neighbour ends the group (3) without further
						// comparison.
						if(TextUtils.isEmpty(previousMessageSender) || TextUtils.isEmpty(nextMessageSender)) {
							currentMessage.setBalloonPosition(3);
						}
						else if(previousMessageSender.equalsIgnoreCase(currMessageSender)
								&& nextMessageSender.equalsIgnoreCase(currMessageSender)) {
							currentMessage.setBalloonPosition(2);
						}
						else if(previousMessageSender.equalsIgnoreCase(currMessageSender)
								|| nextMessageSender.equalsIgnoreCase(currMessageSender)) {
							if(previousMessageSender.equalsIgnoreCase(currMessageSender)) {
								currentMessage.setBalloonPosition(3);
							}
							else {
								currentMessage.setBalloonPosition(1);
							}
						} else {
							currentMessage.setBalloonPosition(1);
						}
					}

					// Last Message
					currentMessage = messages.get(cnt);
					previousMessageSender = messages.get(cnt-1).getSender();
					currMessageSender = currentMessage.getSender();

					// A previous message without a sender makes the last message start a group.
					if(!TextUtils.isEmpty(previousMessageSender)
							&& previousMessageSender.equalsIgnoreCase(currMessageSender)) {
						currentMessage.setBalloonPosition(3);
					}
					else {
						currentMessage.setBalloonPosition(1);
					}
				}
			}
			// MUC rooms are looked up even when there are no messages.
			ArrayList<MUCInfo> mucInfo = messageStore.getMucRooms(conversationId);

			// A new arraylist is created for combining messages
			ArrayList<ChatItem> chatItems = new ArrayList<ChatItem>();
			if(messages!=null && messages.size()>0) {
				chatItems.addAll(messages);
			}

			// Add muc chatItems and sort along with message chat items
			if(mucInfo != null && mucInfo != null && mucInfo.size() >0){
				chatItems.addAll(mucInfo);
				// Sorting happens only when rooms are added. The list is ordered by ascending
				// timestamp, and the sign of the difference is used instead of casting it to int,
				// so large differences cannot overflow.
				Collections.sort(chatItems, new Comparator() {

					@Override
					public int compare(Object lhs, Object rhs) {
						return compareItems((ChatItem)lhs, (ChatItem)rhs);
					}
					public int compareItems(ChatItem item1, ChatItem item2) {
						long timeStamp1 = item1.getTimeStamp();
						long timeStamp2 = item2.getTimeStamp();
						long result = timeStamp1 - timeStamp2;
						if (result > 0) {
							return 1;
						}
						else if (result == 0) {
							return 0;
						}
						else {
							return -1;
						}
					}
				});
			}
			conversationList = chatItems;
		}
		return conversationList;
	}

	/**
	 * Start loading. If we already have conversations, deliver them now;
	 * otherwise start a load.
	 */
	@Override
	protected void onStartLoading() {
		if (conversations != null) {
			// If we currently have a result available, deliver it
			// immediately.
			setConversations(conversations);
		}

		if (conversations == null) {
			// If no data is currently available, start a load.
			forceLoad();
		}
	}

	/**
	 * Keeps the new conversations and passes them on, releasing the
	 * previously held list.
	 */
	public void setConversations(List<ChatItem> conversations) {
		// When the loader is reset, the incoming list is released through onConversationsChanged.
		if (isReset()) {
			if (conversations != null) {
				onConversationsChanged(conversations);
			}
			return;
		}

		List<ChatItem> oldRecentMessageBeanList = this.conversations;
		this.conversations = conversations;

		if (isStarted()) {
			// If the Loader has been started, pass on the submitted
			// conversation list.
			super.deliverResult(this.conversations);
		}
		// The replaced list is released only after the new one has been passed on.
		if(oldRecentMessageBeanList != null) {
			onConversationsChanged(oldRecentMessageBeanList);
		}
	}

	public void deliverConversations(List<ChatItem> conversations) {
		super.onCanceled(conversations);
		onConversationsChanged(conversations);
	}

	/**
	 * Clean up loaded messages
	 */
	@Override
	protected void onReset() {
		super.onReset();

		onStopLoading();

		if (conversations != null) {
			// Clean up old data messages.
			onConversationsChanged(conversations);
			conversations = null;
		}
	}

	/**
	 * Overridden by the app to iterate over flushed message entries; does
	 * nothing by default.
	 * @param convList list of all the messages fetched in the background
	 */
	protected void onConversationsChanged(List<ChatItem> convList) {
	}
}
