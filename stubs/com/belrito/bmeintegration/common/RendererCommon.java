// Stand-in for the video engine's renderer helpers (com.belrito.bmeintegration.common, a renamed
// WebRTC class shipped with the native media engine).
package com.belrito.bmeintegration.common;

public class RendererCommon {
	public enum ScalingType {
		SCALE_ASPECT_FIT
	}
}
