/*
 * Creates a CPU partial wake lock and a full Wifi lock up front, plus a proximity screen-off lock
 * only where the device reports support for it. The CPU and Wifi locks are taken together through
 * requestPartialWakeLock and tracked by wakeLockState. The proximity lock is acquired and released
 * on its own, and releaseWakeLocks drops all three. Every acquire and release first checks for
 * null and for isHeld, so a missing proximity lock or a repeated call does nothing.
 */
package com.belrito.android.common.wakelock;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

import com.belrito.android.log.AppLogger;

import java.lang.reflect.Method;

/**
 * Manages the CPU partial, Wifi and proximity wake locks. The locks are not
 * reference counted, so repeated acquire or release calls have no extra effect.
 */
public class WakeLockManager {

	private PowerManager.WakeLock partialWakeLock;
	private PowerManager.WakeLock proximityWakeLock;
	private WifiManager.WifiLock wifiLock;

	// 0: no locks held, 1: CPU partial and Wifi locks held
	private int wakeLockState = 0;

	private static String logTag = WakeLockManager.class.getName();

	public WakeLockManager(Context context) {

		// WIFI and CPU locks
		PowerManager pM = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// ON_AFTER_RELEASE makes releasing the lock reset the user activity timer, so a screen
		// that is on stays on a little longer.
		partialWakeLock = pM.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, logTag);
		partialWakeLock.setReferenceCounted(false);
		WifiManager wM = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiLock = wM.createWifiLock(WifiManager.WIFI_MODE_FULL, logTag);
		wifiLock.setReferenceCounted(false);
		initProximityWakeLock(pM);
	}

	private void initProximityWakeLock(PowerManager pM) {
		try {
			// Reading the constant by reflection means a missing field raises
			// NoSuchFieldException. That exception is caught below and leaves proximityWakeLock
			// null, so the proximity methods become no-ops.
			int proximityScreenOffWakeLock = (Integer) PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").get(null);

			boolean isProximitySupported;
			if (Build.VERSION.SDK_INT >= 21) {
				// On API 21 and later, the public constant and the public support check replace
				// the reflected ones.
				proximityScreenOffWakeLock = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
				isProximitySupported = pM.isWakeLockLevelSupported(proximityScreenOffWakeLock);
			} else {
				
				//there is no public API for this check below API 21
				@SuppressWarnings("all")
				Method isWakeLockLevelSupported = pM.getClass().getDeclaredMethod("isWakeLockLevelSupported", int.class);
				// Below API 21, a missing method or a failed invocation also ends in the logged
				// catch branch, leaving no proximity lock.
				isProximitySupported = (Boolean) isWakeLockLevelSupported.invoke(pM, proximityScreenOffWakeLock);
			}

			if (isProximitySupported) {
				proximityWakeLock = pM.newWakeLock(proximityScreenOffWakeLock, logTag);
				proximityWakeLock.setReferenceCounted(false);
			}
		} catch (RuntimeException e) {
			// Runtime failures, such as a failed cast, still propagate out of the constructor.
			// Only checked reflection exceptions are logged and ignored.
			throw e;
		} catch (Exception e) {
			AppLogger.logVerbose(logTag, "[wake-lock] Impossible to get power manager supported wake lock flags");
		}

	}

	/**
	 * Request CPU + WIFI partial.
	 */
	public void requestPartialWakeLock() {

		AppLogger.logVerbose(logTag, "[wake-lock] requestPartialWakeLock");

		// Does nothing when the state is already 1. Both locks are acquired before the state is
		// set.
		if (wakeLockState != 1) {
			acquireCpuWakeLock();
			acquireWifiLock();
			wakeLockState = 1;
		}

	}

	/**
	 * Request release: turn off CPU, Wifi, proximity.
	 * 
	 */
	public void releaseWakeLocks() {
		AppLogger.logVerbose(logTag, "[wake-lock] releaseWakeLocks");
		releaseProximityWakeLock();
		releaseCpuWakeLock();
		releaseWifiLock();
		// Reset unconditionally, so the next request acquires both locks again.
		wakeLockState = 0;
	}

	@SuppressLint("Wakelock")
	private void acquireCpuWakeLock() {
		if (partialWakeLock != null && !partialWakeLock.isHeld()) {
			partialWakeLock.acquire();
		}
	}

	@SuppressLint("Wakelock")
	private void acquireWifiLock() {
		if (wifiLock != null && !wifiLock.isHeld()) {
			wifiLock.acquire();
		}
	}

	@SuppressLint("Wakelock")
	public void acquireProximityWakeLock() {
		AppLogger.logVerbose(logTag, "[wake-lock] acquireProximityWakeLock()");
		if (proximityWakeLock != null && !proximityWakeLock.isHeld()) {
			proximityWakeLock.acquire();
		}
	}

	private void releaseCpuWakeLock() {
		if (partialWakeLock != null && partialWakeLock.isHeld()) {
			partialWakeLock.release();
		}
	}

	/**
	 * Can be called on its own, leaving the CPU and Wifi locks and wakeLockState untouched.
	 */
	public void releaseProximityWakeLock() {
		AppLogger.logVerbose(logTag, "[wake-lock] releaseProximityWakeLock()");
		if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
			proximityWakeLock.release();
		}
	}

	private void releaseWifiLock() {
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}
	}

}
