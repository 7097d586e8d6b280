/*
 * Handler that, while active, holds back the messages its subclass selects, and once pause() is
 * called replays them and passes every message to processMessage.
 */
package com.belrito.android.helper;

import android.os.Handler;
import android.os.Message;

import java.util.Vector;

public abstract class MessageQueueHandler extends Handler {

	private final Vector<Message> pendingMessages = new Vector<Message>();

	// While set, messages accepted by shouldQueue are held back instead of processed
	private boolean active = true;

	@Override
	public final void handleMessage(Message msg) {
		// While active, messages that shouldQueue rejects are dropped, not processed.
		if (active) {
			if (shouldQueue(msg)) {
				Message messageCopy = new Message();
				// Copied because the Looper recycles msg once handleMessage returns.
				messageCopy.copyFrom(msg);
				pendingMessages.add(messageCopy);
			}
		} else {
			processMessage(msg);
		}
	}

	public final void resume() {
		active = true;
	}

	public final void pause() {
		active = false;
		while (pendingMessages.size() > 0) {
			Message message = pendingMessages.elementAt(0);
			pendingMessages.removeElementAt(0);
			// Replayed oldest first through sendMessage, so each one returns to handleMessage and,
			// with active now false, reaches processMessage.
			sendMessage(message);
		}
	}

	protected abstract boolean shouldQueue(Message msg);

	protected abstract void processMessage(Message msg);

}
