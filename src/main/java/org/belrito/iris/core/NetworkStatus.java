/*
 * Keeps a shared, lazily filled snapshot of the active network's NetworkInfo and answers
 * connectivity questions about the active network. getNetworkInfo reads the snapshot and fills it
 * on first use; refresh() and reset() clear it so the next read queries ConnectivityManager again.
 * Every other check calls getActiveNetworkInfo directly, so those answers are always current and
 * never use the snapshot. The snapshot is static, so every caller shares it, whether they reach it
 * through the static methods or through getInstance().
 */
package org.belrito.iris.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Network state, read from ConnectivityManager. getNetworkInfo keeps the info it read until
 * refresh() or reset() drops it (the connectivity receiver refreshes it on each change).
 */
public class NetworkStatus {

	private static final NetworkStatus instance = new NetworkStatus();

	/**
	 * Static and shared by all callers; null means "not read yet" and also "no active network", so
	 * a missing network is queried again on each getNetworkInfo call.
	 */
	private static NetworkInfo networkInfo;

	public static NetworkStatus getInstance() {
		return instance;
	}

	public static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	/**
	 * Synchronized with refresh() so a clear cannot interleave with the check-then-fill below.
	 */
	public static synchronized NetworkInfo getNetworkInfo(Context context) {
		if (networkInfo == null) {
			networkInfo = getActiveNetworkInfo(context);
		}
		return networkInfo;
	}

	public static synchronized void refresh() {
		networkInfo = null;
	}

	public void reset() {
		refresh();
	}

	/** A network is connected. */
	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	public boolean isConnected(Context context) {
		return isNetworkAvailable(context);
	}

	/** A network is connected or connecting. */
	public boolean isAvailable(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnectedOrConnecting();
	}

	/** A network is connected and, from API 23, validated as reaching the internet. */
	public boolean isNetworkReady(Context context) {
		if (!isNetworkAvailable(context)) {
			return false;
		}
		// getActiveNetwork and capability checks need API 23, so older devices stop at
		// "connected".
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		Network network = manager.getActiveNetwork();
		NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
		return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
	}

	public boolean isWifiAvailable(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public boolean isCellularConnected(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}
}
