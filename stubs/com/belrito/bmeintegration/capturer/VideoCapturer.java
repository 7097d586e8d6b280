// Stand-in for the video engine's capturer interface (com.belrito.bmeintegration.capturer, a renamed
// WebRTC class shipped with the native media engine).
package com.belrito.bmeintegration.capturer;

import android.content.Context;

public interface VideoCapturer {
	interface CapturerObserver {
	}

	// hands captured frames to the native video source with the given handle
	class AndroidVideoTrackSourceObserver implements CapturerObserver {
		public AndroidVideoTrackSourceObserver(long nativeSource) {
		}
	}

	void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver observer);

	void startCapture(int width, int height, int framerate);

	void stopCapture() throws InterruptedException;

	void dispose();
}
