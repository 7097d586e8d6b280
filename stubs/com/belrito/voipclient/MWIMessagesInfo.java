// Stand-in for the native VoIP engine's message-waiting counts (com.belrito.voipclient).
package com.belrito.voipclient;

public class MWIMessagesInfo {
	public final int newMessages;
	public final int oldMessages;
	public final int newUrgentMessages;
	public final int oldUrgentMessages;

	public MWIMessagesInfo(int newMessages, int oldMessages, int newUrgentMessages, int oldUrgentMessages) {
		this.newMessages = newMessages;
		this.oldMessages = oldMessages;
		this.newUrgentMessages = newUrgentMessages;
		this.oldUrgentMessages = oldUrgentMessages;
	}
}
