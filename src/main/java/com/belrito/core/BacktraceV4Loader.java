/*
 * Loads the UCBacktraceV4 native library only when NativeCrashHandler reports it is loaded and the
 * device's API level is below Lollipop. An Exception thrown while loading is logged under the
 * BacktraceV4 tag.
 */
package com.belrito.core;

import android.os.Build;
import android.util.Log;

import com.belrito.backtrace.NativeCrashHandler;

/**
 * Helper class to load the crash logger libraries
 *
 */
public class BacktraceV4Loader {

    public static void loadBacktraceLibrary() {
        if (NativeCrashHandler.isLoaded()) {
            try {
                // This is the exact inverse of the check in BacktraceV5PlusLoader, so calling both
                // loaders loads at most one of the two backtrace libraries.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    System.loadLibrary("UCBacktraceV4");
                }
            } catch (Exception e) {
                Log.e("BacktraceV4", "Failed to load library", e);
            }
        }
    }
}
