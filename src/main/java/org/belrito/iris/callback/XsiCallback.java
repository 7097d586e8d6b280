package org.belrito.iris.callback;

import com.belrito.android.xsilibrary.core.CallLogEntry;

/**
 * Callback when XSI events are received.
 */
public interface XsiCallback {
	/**
	 * Called when XSI events are received.
	 * 
	 * @param logEntry
	 *            the received entry.
	 */
	public void onXsiEvent(CallLogEntry logEntry);
}
