// Stand-in for the XSI core library's event-channel callback (com.belrito.xsicore, native; not
// available from a registry).
package com.belrito.xsicore;

import com.belrito.rest.Variant;

public interface IXsiEventCallback {
	void onEventChannelOpened();

	void onEventChannelClosed();

	void onEventChannelOpenFailed();

	/** eventName is the event's type, e.g. "xsi:CallAnsweredEvent"; eventData its eventData element. */
	void onEventReceived(String eventName, Variant eventData);
}
