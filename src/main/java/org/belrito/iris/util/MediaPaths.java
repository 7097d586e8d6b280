/*
 * Holds static media settings: a camera folder under external storage, a fixed thumbnail size and
 * a file provider authority.
 */
package org.belrito.iris.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

public class MediaPaths {
	private static final String cameraPath  = Environment.getExternalStorageDirectory() + "/DCIM/Camera";
	private static Uri photoUri 	= null;
	private static Uri cropUri 		= null;
	private static Uri outputUri 	= null;
	
	public static int getThumbnailSize() {
		return 96;
	}
	
    /**
     * Appends ".files" to the package name, so com.example becomes com.example.files.
     */
    public static String getFilesAuthority(Context context) {
        return context.getPackageName() + ".files";
    }
}
