// Stand-in for the video engine's SurfaceTexture helper (com.belrito.bmeintegration.capturer, a
// renamed WebRTC class shipped with the native media engine). No texture is made: there is no capture.
package com.belrito.bmeintegration.capturer;

import com.belrito.bmeintegration.common.EglBase;

public class SurfaceTextureHelper {
	public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
		return new SurfaceTextureHelper();
	}

	public void dispose() {
	}
}
