// Stand-in for the video engine's camera format types (com.belrito.bmeintegration.capturer, renamed
// WebRTC classes shipped with the native media engine).
package com.belrito.bmeintegration.capturer;

public class CameraEnumerationAndroid {
	public static class CaptureFormat {
		public static class FramerateRange {
			public int min;
			public int max;
		}

		public int width;
		public int height;
		public FramerateRange framerate = new FramerateRange();
	}
}
