// Stand-in for libtp2.so (with libopensslwrapper.so), the device engine's native transport/TLS core
// (not available from a registry). stubs/native/tp2.c forwards com.belrito.core.TP's native methods
// here: it keeps the added certificates, the initialised state and the FIPS switch. There is no
// native event queue, so the event loop returns at once.
package com.belrito.nativestub;

import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;

public final class Tp {
	static final List<byte[]> certificates = new ArrayList<byte[]>();
	static volatile boolean initialised;
	static volatile boolean fipsEnabled;
	static PowerManager.WakeLock wakeLock;

	static synchronized boolean addCertificate(byte[] certificate) {
		if (certificate == null || certificate.length == 0) {
			return false;
		}
		certificates.add(certificate);
		return true;
	}

	static synchronized boolean internalInit(PowerManager.WakeLock lock) {
		wakeLock = lock;
		initialised = true;
		return true;
	}

	static boolean isInitialised() {
		return initialised;
	}

	static synchronized void uninit() {
		initialised = false;
		wakeLock = null;
	}

	static void eventLoop() {
	}

	static boolean enableFIPS(boolean enable) {
		fipsEnabled = enable;
		return true;
	}

	static boolean isFIPSEnabled() {
		return fipsEnabled;
	}
}
