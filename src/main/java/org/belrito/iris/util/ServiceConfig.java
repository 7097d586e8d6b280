package org.belrito.iris.util;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;

import org.belrito.iris.http.HttpManager;

/**
 * Services the server configuration enables for the user.
 */
public class ServiceConfig {

	private static ServiceConfig instance;

	public static ServiceConfig getInstance() {
		if (instance == null) {
			instance = new ServiceConfig();
		}
		return instance;
	}

	/**
	 * Instant messaging needs the message gateway the configuration enables.
	 */
	public boolean isImEnabled() {
		ConfigDetailsBean config = HttpManager.getInstance().getConfigDetails();
		return config != null && config.isMessageGatewayEnabled();
	}
}
