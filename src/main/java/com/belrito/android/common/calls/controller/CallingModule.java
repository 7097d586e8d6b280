/*
 * Static entry points that set up the VoIP environment and hand back a CallController through one
 * of two interfaces.
 */
package com.belrito.android.common.calls.controller;

import android.content.Context;

import com.belrito.android.log.AppLogger;
import com.belrito.voipclient.VoIPFactory;

public class CallingModule {

    private static final String TAG = AppLogger.buildCcTag(CallingModule.class);

    private static boolean isFipsLoaded;

    /**
     * Always passes false to enableFIPS. The returned flag is not stored; isFipsLoaded changes
     * only through setFipsLoaded.
     */
    public static boolean loadNative() {
        return VoIPFactory.enableFIPS(false);
    }

    public static boolean isFipsLoaded() {
        return isFipsLoaded;
    }

    /**
     * Returns null when environment setup or CallController.init throws. The exception is logged,
     * not rethrown, so callers must check for null.
     */
    public static ICallController init(Context appContext, ICallCallbacks callCallbacks) {
        CallController cc = null;
        try {
            VoIPFactory.initEnvironment(appContext);
            cc = CallController.init(appContext, callCallbacks);
        } catch (Exception e) {
            AppLogger.logException(TAG, "Failed to init VoIP environment", e);
        }
        return cc;
    }

    /**
     * Same steps as init, with the CallController exposed as ILiveMeetingCallController.
     */
    public static ILiveMeetingCallController initLiveMeeting(Context appContext, ICallCallbacks callCallbacks) {
        CallController cc = null;
        try {
            VoIPFactory.initEnvironment(appContext);
            cc = CallController.init(appContext, callCallbacks);
        } catch (Exception e) {
            AppLogger.logException(TAG, "Failed to init VoIP environment", e);
        }
        return cc;
    }

    /**
     * Package-private, so only code in this package sets the flag read by isFipsLoaded.
     */
    static void setFipsLoaded(boolean isFipsLoaded) {
        CallingModule.isFipsLoaded = isFipsLoaded;
    }

}
