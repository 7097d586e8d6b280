/*
 * Loads the native crash handler library once, when the class is first used, and records in a
 * final flag whether that worked, which isLoaded reports. initialize forwards the log settings,
 * directory, version name and the device SDK level to native code only when the library loaded.
 */
package com.belrito.backtrace;

import android.os.Build;
import android.util.Log;

public class NativeCrashHandler 
{
    private final static boolean loaded;

    static
    {
        boolean bLibLoaded = false; 
        
        try
        {
            Log.d("NativeCrashHandler", "Load UCBacktraceCore");
            System.loadLibrary("UCBacktraceCore");
            bLibLoaded = true;
        }
        catch (Exception | UnsatisfiedLinkError ex)
        {
            Log.e("NativeCrashHandler", "Failed to to load UCBacktraceCore", ex);
        } 
        
        loaded = bLibLoaded;
    }

    public static boolean isLoaded()
    {
        return loaded;
    }
    
    public static void initialize(boolean enableLog, boolean logWrite, String logsDirectory,
            String versionName)
    {
        // Skipping the call when the library is absent avoids an UnsatisfiedLinkError from the
        // native method.
        if (loaded)
        {
            initCrashHandlerNative(enableLog, logWrite, logsDirectory, versionName,
                    android.os.Build.VERSION.SDK_INT);
        }
    }
    
    private static native void initCrashHandlerNative(boolean enableLog, boolean logWrite,
            String logsDirectory, String versionName, int sdkVersion);
}
