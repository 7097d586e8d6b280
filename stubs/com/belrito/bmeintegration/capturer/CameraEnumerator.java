// Stand-in for the video engine's camera enumerator interface (com.belrito.bmeintegration.capturer,
// a renamed WebRTC class shipped with the native media engine).
package com.belrito.bmeintegration.capturer;

import java.util.List;

public interface CameraEnumerator {
	String[] getDeviceNames();

	boolean isFrontFacing(String deviceName);

	boolean isBackFacing(String deviceName);

	List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName);

	CameraVideoCapturer createCapturer(String deviceName, Object eventsHandler);
}
