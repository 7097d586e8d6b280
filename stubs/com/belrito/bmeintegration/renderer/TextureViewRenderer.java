// Stand-in for the video engine's texture-view renderer (com.belrito.bmeintegration.renderer, a
// renamed WebRTC class shipped with the native media engine): a plain TextureView that draws nothing.
package com.belrito.bmeintegration.renderer;

import android.content.Context;
import android.view.TextureView;

import com.belrito.bmeintegration.common.EglBase;
import com.belrito.bmeintegration.common.RendererCommon;

public class TextureViewRenderer extends TextureView {
	public TextureViewRenderer(Context context) {
		super(context);
	}

	public void init(EglBase.Context sharedContext, Object rendererEvents) {
	}

	public void setScalingType(RendererCommon.ScalingType scalingType) {
	}

	public void setMirror(boolean mirror) {
	}

	public void release() {
	}
}
