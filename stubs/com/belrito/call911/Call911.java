// Stand-in for the emergency-location (E911) library (com.belrito.call911). It asks the configured
// session URL for a location session over HTTP with basic auth. A 2xx answer means the location is
// verified. A redirect is handed to the listener so the user can confirm the location in the
// browser; the session URL is then asked again every second until it answers 2xx (verified) or the
// expiration timeout passes (failed). Any other answer reports failure with the HTTP status (0 when
// the server could not be reached).
package com.belrito.call911;

import android.util.Base64;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CopyOnWriteArrayList;

public class Call911 {
	private final Call911Configuration configuration;
	private final CopyOnWriteArrayList<ICall911EventsListener> listeners = new CopyOnWriteArrayList<ICall911EventsListener>();
	private static final long POLL_MS = 1000;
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
		String[] redirect = new String[1];
		int status = request(redirect);
		if (redirect[0] != null && verification == self) {
			for (ICall911EventsListener listener : listeners) {
				listener.onRedirectUrl(redirect[0]);
			}
			long end = System.currentTimeMillis() + Math.max(configuration.expirationTimeout, 0) * 1000L;
			while (status / 100 == 3 && System.currentTimeMillis() < end) {
				try {
					Thread.sleep(POLL_MS);
				} catch (InterruptedException e) {
					return;
				}
				if (verification != self) {
					return;
				}
				status = request(redirect);
			}
		}
		if (verification != self) {
			return;
		}
		verification = null;
		for (ICall911EventsListener listener : listeners) {
			if (status / 100 == 2) {
				listener.onVerificationSuccessful();
			} else {
				listener.onVerificationFailed(status);
			}
		}
	}

	// one request for the session; a redirect's target goes to redirect[0]
	private int request(String[] redirect) {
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
			int status = connection.getResponseCode();
			if (status / 100 == 3) {
				redirect[0] = connection.getHeaderField("Location");
			}
			connection.disconnect();
			return status;
		} catch (Exception e) {
			return 0;
		}
	}
}
