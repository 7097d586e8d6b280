// Stand-in for the video engine's camera capturer interface (com.belrito.bmeintegration.capturer, a
// renamed WebRTC class shipped with the native media engine).
package com.belrito.bmeintegration.capturer;

public interface CameraVideoCapturer extends VideoCapturer {
	void switchCamera(Object switchEventsHandler);
}
