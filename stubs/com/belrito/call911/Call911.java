// Stand-in for the emergency-location (E911) library (com.belrito.call911). It asks the configured
// session URL for a location session over HTTP with basic auth. A redirect is handed to the listener
// so the user can confirm the location in the browser; the stand-in cannot follow the session's
// status afterwards, so once the expiration timeout passes it reports the verification as failed.
// Any other answer reports failure with the HTTP status (0 when the server could not be reached).
package com.belrito.call911;

import android.util.Base64;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CopyOnWriteArrayList;

public class Call911 {
	private final Call911Configuration configuration;
	private final CopyOnWriteArrayList<ICall911EventsListener> listeners = new CopyOnWriteArrayList<ICall911EventsListener>();
	private volatile Thread verification;

	public Call911(Call911Configuration configuration) {
		this.configuration = configuration;
	}

	public static void debugHelper() {
	}

	public void addEventsListener(ICall911EventsListener listener) {
		listeners.add(listener);
	}

	public boolean startVerifyLocation() {
		if (configuration.sessionRequestURL == null || configuration.sessionRequestURL.isEmpty() || verification != null) {
			return false;
		}
		verification = new Thread("Call911Verification") {
			@Override
			public void run() {
				verify(this);
			}
		};
		verification.start();
		return true;
	}

	public void stopVerifyLocation(int reason) {
		Thread running = verification;
		verification = null;
		if (running != null) {
			running.interrupt();
		}
	}

	public void release() {
		stopVerifyLocation(0);
		listeners.clear();
	}

	private void verify(Thread self) {
		for (ICall911EventsListener listener : listeners) {
			listener.onWaitingForStatus();
		}
		int status = 0;
		String redirect = null;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(configuration.sessionRequestURL).openConnection();
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			if (configuration.userAgent != null) {
				connection.setRequestProperty("User-Agent", configuration.userAgent);
			}
			if (configuration.username != null) {
				String credentials = configuration.username + ":" + (configuration.password == null ? "" : configuration.password);
				connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
			}
			status = connection.getResponseCode();
			if (status / 100 == 3) {
				redirect = connection.getHeaderField("Location");
			}
			connection.disconnect();
		} catch (Exception e) {
			status = 0;
		}
		if (verification != self) {
			return;
		}
		if (redirect != null) {
			for (ICall911EventsListener listener : listeners) {
				listener.onRedirectUrl(redirect);
			}
			try {
				Thread.sleep(Math.max(configuration.expirationTimeout, 0) * 1000L);
			} catch (InterruptedException e) {
				return;
			}
			if (verification != self) {
				return;
			}
		}
		verification = null;
		for (ICall911EventsListener listener : listeners) {
			listener.onVerificationFailed(status);
		}
	}
}
