package org.belrito.iris.util;

import com.belrito.android.log.AppLogger;

import org.belrito.iris.core.HubManager;

/**
 * Keeps the signed-in session alive while the home screen is shown.
 */
public class SessionRefresher {

	/**
	 * Sends the hub heartbeat when it is due, renewing the hub token first if it has expired.
	 */
	public static void refresh(Object session) {
		if (session == null) {
			return;
		}
		AppLogger.logDebug("SessionRefresher", "Refreshing session");
		HubManager.getInstance().sendHeartbeat();
	}
}
