package org.belrito.iris.testing;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.res.Resources;

import org.belrito.iris.util.IrisUtils;
import org.robolectric.RuntimeEnvironment;

/**
 * A brand built with other boolean resource values (R.bool.*) than src/main/res: the app reads such
 * build flags through the context IrisUtils holds (IrisApp hands it the application), so this hands
 * IrisUtils the application with those values changed. Lasts for the test (a new application each test).
 */
public final class BrandFlags {
    private BrandFlags() {
    }

    public static void set(final int boolId, final boolean value) {
        final Application app = RuntimeEnvironment.getApplication();
        final Resources base = app.getResources();
        // Only boolId is answered with the given value. Every other id, and every other lookup,
        // goes to the application's own assets, display metrics and configuration.
        final Resources branded = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                return id == boolId ? value : super.getBoolean(id);
            }
        };
        // The wrapper always wraps the application, not an earlier wrapper, so a second call
        // replaces the first flag. Only code reading through IrisUtils sees the change.
        IrisUtils.setContext(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return branded;
            }
        });
    }
}
