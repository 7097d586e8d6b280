// Stand-in for the video engine's Camera1 enumerator (com.belrito.bmeintegration.capturer, a renamed
// WebRTC class shipped with the native media engine). The stand-in has no capture, so it offers no
// cameras.
package com.belrito.bmeintegration.capturer;

import java.util.Collections;
import java.util.List;

public class Camera1Enumerator implements CameraEnumerator {
	public Camera1Enumerator(boolean captureToTexture) {
	}

	@Override
	public String[] getDeviceNames() {
		return new String[0];
	}

	@Override
	public boolean isFrontFacing(String deviceName) {
		return false;
	}

	@Override
	public boolean isBackFacing(String deviceName) {
		return false;
	}

	@Override
	public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
		return Collections.emptyList();
	}

	@Override
	public CameraVideoCapturer createCapturer(String deviceName, Object eventsHandler) {
		return null;
	}
}
