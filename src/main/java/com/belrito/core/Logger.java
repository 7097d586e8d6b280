package com.belrito.core;

import android.util.Log;

import java.util.ArrayList;

/**
 * Class for handling and dispatching logging information.
 *
 */
public class Logger {
    /**
     * Adapters are kept in insertion order and each one appears at most once; every access is
     * guarded by synchronizing on this list.
     */
    private static final ArrayList<LogAdapter> adapters = new ArrayList<>();
    static {
        // System.loadLibrary reports a missing library with UnsatisfiedLinkError, which is an
        // Error, so this catch does not intercept that case.
        try {
            System.loadLibrary("UCLoggerCore");
        } catch (Exception e) {
            Log.e("Logger", "Failed to load library", e);
        }    
    }

    /**
     * Logging interface. All Log Adapters must inherit this interface.
     */
    public interface LogAdapter {
        /**
         * Callback to be called when a log entry needs to be logged.
         *
         * @param logLevel log level
         * @param tag Identifies the source of a log message. It usually identifies the class
         * or activity where the log call occurs.
         * @param message Message text
         */
        public void onLog(int logLevel, String tag, String message);
    }

    /**
     * Add an adapter to receive log dispatches.
     *
     * @param adapter adds a logging adapter to receive dispatched log messages.
     */
    public static void addAdapter(LogAdapter adapter) {
        synchronized (adapters) {
            // Adding an adapter that is already registered does nothing, so it will not receive
            // each message twice.
            if (!adapters.contains(adapter)) {
                adapters.add(adapter);
                // The native side is attached only when the first adapter arrives, so it never
                // runs with no Java listener.
                if (adapters.size() == 1) {
                    attachJavaLog(true);
                }
            }
        }
    }

    /**
     * Remove an adapter from receiving log dispatches.
     *
     * @param adapter removes a logging adapter from receiving dispatched log messages.
     */
    public static void removeAdapter(LogAdapter adapter) {
        synchronized (adapters) {
            // The native side is detached only when an adapter was actually removed and none are
            // left. Removing an unknown adapter has no effect.
            if (adapters.remove(adapter) && adapters.isEmpty()) {
                attachJavaLog(false);
            }
        }
    }

    public static native void initLogging();

    public static native void terminateLogging();

    /**
     * Log a debugging message.
     *
     * @param tag Identifies the source of a log message. It usually identifies the class
     * or activity where the log call occurs.
     * @param message Message text.
     */
    public static void debug(String tag, String message) {
        dispatch(android.util.Log.DEBUG, tag, message);
    }

    /**
     * Log a warning message.
     *
     * @param tag Identifies the source of a log message. It usually identifies the class
     * or activity where the log call occurs.
     * @param message Message text.
     */
    public static void warn(String tag, String message) {
        dispatch(android.util.Log.WARN, tag, message);
    }

    /**
     * Log a verbose message.
     *
     * @param tag Identifies the source of a log message. It usually identifies the class
     * or activity where the log call occurs.
     * @param message Message text
     */
    public static void verbose(String tag, String message) {
        dispatch(android.util.Log.VERBOSE, tag, message);
    }

    /**
     * Log an error message.
     *
     * @param tag Identifies the source of a log message. It usually identifies the class
     * or activity where the log call occurs.
     * @param message Message text
     */
    public static void error(String tag, String message) {
        dispatch(android.util.Log.ERROR, tag, message);
    }

    /**
     * Log an exception error message. The Exception's toString() is used as the message
     * to be logged.
     *
     * @param tag Identifies the source of a log message. It usually identifies the class
     * or activity where the log call occurs.
     * @param message Message text
     * @param tr an exception to log
     */
    public static void logException(String tag, String message, Throwable tr) {
        // tr must not be null, because toString() is called on it directly.
        dispatch(android.util.Log.ERROR, tag, message + " -> " + tr.toString());
    }

    private static void dispatch(int logLevel, String tag, String message) {
        // Adapters are called while the lock is held. An adapter that adds or removes adapters
        // from another thread inside onLog will block that thread until dispatch returns.
        synchronized (adapters) {
            if (!adapters.isEmpty()) {
                // If an adapter calls addAdapter or removeAdapter from inside onLog on this
                // thread, the lock is reentrant, so the list changes during iteration and
                // ConcurrentModificationException is thrown.
                for (LogAdapter adapter : adapters) {
                    adapter.onLog(logLevel, tag, message);
                }
            }
        }
    }

    private static native void attachJavaLog(boolean yesNo);
}
