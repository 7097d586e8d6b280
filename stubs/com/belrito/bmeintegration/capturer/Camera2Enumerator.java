// Stand-in for the video engine's Camera2 enumerator (com.belrito.bmeintegration.capturer, a renamed
// WebRTC class shipped with the native media engine). Not supported by the stand-in, so the
// Camera1 stand-in is used.
package com.belrito.bmeintegration.capturer;

import android.content.Context;

public class Camera2Enumerator extends Camera1Enumerator {
	public static boolean isSupported(Context context) {
		return false;
	}

	public Camera2Enumerator(Context context) {
		super(true);
	}
}
