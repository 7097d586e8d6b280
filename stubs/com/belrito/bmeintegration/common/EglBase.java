// Stand-in for the video engine's EGL wrapper (com.belrito.bmeintegration.common, a renamed WebRTC
// class shipped with the native media engine). No EGL context is created: there is no rendering.
package com.belrito.bmeintegration.common;

public class EglBase {
	public interface Context {
	}

	private final Context context = new Context() {
	};

	public static EglBase create() {
		return new EglBase();
	}

	public Context getEglBaseContext() {
		return context;
	}

	public void release() {
	}
}
