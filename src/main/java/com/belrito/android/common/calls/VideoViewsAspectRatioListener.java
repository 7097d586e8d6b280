package com.belrito.android.common.calls;

/**
 * Receives the width to height ratio of the local and the remote video.
 */
public interface VideoViewsAspectRatioListener {
	/**
	 * Width divided by height. For example, 640 by 480 gives about 1.33.
	 */
	void setLocalVideoViewAspectRatio(float aspectRatio);

	void setRemoteVideoViewAspectRatio(float aspectRatio);
}
