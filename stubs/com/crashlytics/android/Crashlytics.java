// Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics, Fabric's repository, not
// served here). It takes the exceptions it is given and keeps the last ones in memory; nothing is
// sent.
package com.crashlytics.android;

import java.util.ArrayList;
import java.util.List;

public class Crashlytics {
    private static final int MAX_EXCEPTIONS = 50;
    private static final List<Throwable> exceptions = new ArrayList<Throwable>();

    public static void logException(Throwable throwable) {
        synchronized (exceptions) {
            exceptions.add(throwable);
            if (exceptions.size() > MAX_EXCEPTIONS) {
                exceptions.remove(0);
            }
        }
    }

    /** The last exceptions taken, oldest first. */
    public static List<Throwable> getLoggedExceptions() {
        synchronized (exceptions) {
            return new ArrayList<Throwable>(exceptions);
        }
    }
}
