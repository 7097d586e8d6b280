/*
 * Loads the opensslwrapper library and then the tp2 library once, at class initialization, and
 * records success in librariesLoaded. It also declares the native entry points for init,
 * certificate, event loop and FIPS control.
 */
package com.belrito.core;

import android.os.PowerManager;
import android.util.Log;

/**
 * Loads the OpenSSL wrapper and TP2 native libraries and exposes their entry points.
 *
 */
public final class TP {
    private static final boolean librariesLoaded;

    static {
        // The flag only becomes true when both loadLibrary calls return. Catching Throwable also
        // catches UnsatisfiedLinkError, so a missing library leaves the flag false instead of
        // failing class initialization.
        boolean result = false;
        try {
            Log.d("TP", "Load OpenSSL wrapper");
            System.loadLibrary("opensslwrapper");
            Log.d("TP", "Load TP2");
            System.loadLibrary("tp2");
            result = true;
        } catch (Throwable e) {
            Log.e("TP", "Failed to load library", e);
        }
        // The blank final is assigned exactly once, here, from the local, after both outcomes of
        // the try.
        librariesLoaded = result;
    }
    
    private native static boolean addCertificate(byte[] certificate);
    private native static boolean internalInit(PowerManager.WakeLock wakeLock);
    
    public native static boolean isInitialised();
    public native static void uninit();
    private native static void eventLoop();
    
    public native static boolean enableFIPS(boolean enable);
    public native static boolean isFIPSEnabled();
}
