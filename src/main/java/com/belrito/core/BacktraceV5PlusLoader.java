/*
 * Loads the UCBacktraceV5Plus native library only when NativeCrashHandler reports it is loaded and
 * the device runs Lollipop or later. An Exception thrown while loading is logged under the
 * BacktraceV5Plus tag.
 */
package com.belrito.core;

import android.os.Build;
import android.util.Log;

import com.belrito.backtrace.NativeCrashHandler;

/**
 * Helper class to load the crash logger libraries
 *
 */
public class BacktraceV5PlusLoader {
    public static void loadBacktraceLibrary() {
        if (NativeCrashHandler.isLoaded()) {
            try {
                // The complement of BacktraceV4Loader's check: on API 21 the V5Plus library loads
                // and the V4 one does not.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    System.loadLibrary("UCBacktraceV5Plus");
                }
            } catch (Exception e) {
                Log.e("BacktraceV5Plus", "Failed to load library", e);
            }    
        }
    }
}
