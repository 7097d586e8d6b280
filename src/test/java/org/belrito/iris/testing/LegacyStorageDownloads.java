package org.belrito.iris.testing;

import android.app.DownloadManager;
import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * DownloadManager.Request as on a device running this app (targetSdkVersion 28, so legacy external
 * storage): a download may go to an app-named public folder, which the platform creates. Robolectric's
 * own shadow applies the SDK 29+ rule for scoped-storage apps (standard folders only) whatever the
 * target. Use with {@code @Config(shadows = LegacyStorageDownloads.class)}; the test then plays the
 * system DownloadManager (ShadowDownloadManager: request, status, destination file).
 */
@Implements(DownloadManager.Request.class)
public class LegacyStorageDownloads extends ShadowDownloadManager.ShadowRequest {
    /**
     * The storage layout of a device: public folders (Environment.getExternalStoragePublicDirectory)
     * lie in the external storage root (Environment.getExternalStorageDirectory, FileProvider's
     * "external-path"). Robolectric keeps them apart; call before the app first uses the storage.
     */
    public static void deviceStorageLayout() {
        // "x" is any folder name. Its parent is the public storage root, and making that the
        // external storage directory puts both on one tree.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("x").getParentFile().toPath());
    }

    @RealObject
    private DownloadManager.Request request;

    @Implementation
    @Override
    protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
        // The isDirectory check comes first because mkdirs returns false when the folder already
        // exists.
        File base = Environment.getExternalStoragePublicDirectory(dirType);
        if (!base.isDirectory() && !base.mkdirs()) {
            throw new IllegalStateException("Unable to create directory: " + base.getAbsolutePath());
        }
        // The inherited shadow records base/subPath as the request's destination.
        setDestinationFromBase(base, subPath);
        // Returns the real request so builder-style chaining keeps working.
        return request;
    }
}
