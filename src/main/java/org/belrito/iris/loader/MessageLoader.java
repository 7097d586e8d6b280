package org.belrito.iris.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.core.MessageHistoryManager;
import org.belrito.iris.datamodel.db.MessageBean;

/**
 * Used to load messages asynchronously.
 */
public class MessageLoader extends AsyncTaskLoader<List<MessageBean>> {

	private MessageHistoryManager messageStore;
	private List<MessageBean> messages;
	private Context context;

	public MessageLoader(Context context) {
		super(context);
		this.context = context;
		IrisApp app = (IrisApp) this.context.getApplicationContext();
		this.messageStore = MessageHistoryManager.getInstance();
	}

	@Override
	public void onCanceled(List<MessageBean> data) {
		deliverMessages(data);
	}

	@Override
	public void deliverResult(List<MessageBean> data) {
		setMessages(data);
	}

	@Override
	public List<MessageBean> loadInBackground() {
		return loadMessages();
	}

	/**
	 * Loads all messages in the background.
	 */
	public List<MessageBean> loadMessages() {
		List<MessageBean> data = null;
		if (messageStore != null) {
			data = messageStore.getAllMessages();
		}
		return data;
	}

	/**
	 * Start loading. If we already have messages, deliver them now;
	 * otherwise start a load.
	 */
	@Override
	protected void onStartLoading() {
		// Cached messages are delivered at once. A new load starts only when there are none.
		if (messages != null)
			setMessages(messages);

		// Since we are not a content provider, there is nothing to observe here.
		// Just start the load up.
		if (messages == null) {
			forceLoad();
		}
	}

	/**
	 * Keeps the new messages and passes them on, releasing the previously
	 * held list.
	 */
	public void setMessages(List<MessageBean> data) {
		// When the loader is reset, the incoming list is released through onMessagesChanged.
		if (isReset()) {
			if (data != null) {
				onMessagesChanged(data);
			}
			return;
		}

		List<MessageBean> oldRecentMessageBeanList = messages;
		messages = data;

		if (isStarted()) {
			// Pass on only while started
			super.deliverResult(messages);
		}
		// The replaced list is released only after the new one has been passed on.
		if (oldRecentMessageBeanList != null) {
			onMessagesChanged(oldRecentMessageBeanList);
		}
	}

	public void deliverMessages(List<MessageBean> result) {
		super.onCanceled(result);
		onMessagesChanged(result);
	}

	/**
	 * Clean up loaded messages
	 */
	@Override
	protected void onReset() {
		super.onReset();

		onStopLoading();

		// Releases the held list before dropping it, so a subclass can clean up its entries.
		if (messages != null) {
			// Clean up old data messages.
			onMessagesChanged(messages);
			messages = null;
		}
	}

	/**
	 * Overridden by the app to iterate over flushed message entries; does
	 * nothing by default.
	 * @param messageList list of all the messages fetched in the background
	 */
	protected void onMessagesChanged(List<MessageBean> messageList) {
	}
}
