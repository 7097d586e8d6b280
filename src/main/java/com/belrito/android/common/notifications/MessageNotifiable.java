/*
 * Callbacks for voicemail and missed call notifications being posted or read.
 */
package com.belrito.android.common.notifications;

public interface MessageNotifiable
{
	void onVoicemailRead();

	void onVoicemailArrived(int number);

	void onMissedCall();

	void onMissedCallRead();
}
