// Stand-in for Fabric (io.fabric.sdk.android, Fabric's repository, not served here). It only keeps
// the kits it is given; nothing is started or sent.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    private final Crashlytics[] kits;

    private Fabric(Crashlytics[] kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Crashlytics... kits) {
        return new Fabric(kits);
    }
}
