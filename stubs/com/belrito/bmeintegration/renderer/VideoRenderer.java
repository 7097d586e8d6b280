// Stand-in for the video engine's frame sink (com.belrito.bmeintegration.renderer, a renamed WebRTC
// class shipped with the native media engine). No frames arrive, so nothing is drawn.
package com.belrito.bmeintegration.renderer;

public class VideoRenderer {
	public void init(TextureViewRenderer view, long nativeHandle) {
	}

	public void dispose() {
	}
}
