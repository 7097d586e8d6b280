/*
 * Keeps one shared EGL context and, for each integer id, a VideoViewController and a VideoRenderer
 * bound to a native handle. The private static methods all work through a lazily created instance
 * and a pending-id set, both guarded by one lock. setSurfaceView marks an id as pending and posts
 * its setup to the main thread. The setup runs only if the id is still pending, so a
 * releaseRenderer that runs first cancels it. setSurfaceView expects initBmeIntegration to have
 * run, since it adds to the pending set directly.
 */
package com.belrito.bmeintegration.renderer;

import android.os.Handler;
import android.os.Looper;

import com.belrito.bmeintegration.common.EglBase;
import com.belrito.bmeintegration.common.RendererCommon;
import com.belrito.core.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BMEIntegration {
	
	private static final String TAG = "BMEIntegration";
	
	/**
	 * Set through initializeWithExternalRenderers and read back only through
	 * areExternalRenderersEnabled; nothing else in this class consults it.
	 */
	private static boolean externalRenderersEnabled = false;
	private EglBase rootEglBase = null;
	private Map<Integer, VideoViewController> videoViewControllerMap = null;
	private Map<Integer, VideoRenderer> videoRendererMap = null;
	
	private static BMEIntegration instance = null;
	private static final Handler uiHandler = new Handler(Looper.getMainLooper());
	private static Object bmeLockObj = new Object();
	/**
	 * Ids whose posted setup has not run yet; it is null whenever there is no instance.
	 */
	private static Set<Integer> runnableSet = null;
	
	public static void initializeWithExternalRenderers(boolean enableExternalRenderers) {
		externalRenderersEnabled = enableExternalRenderers;
	}
	
	public static boolean areExternalRenderersEnabled() {
		return externalRenderersEnabled;
	}
	
	/**
	 * Repeated calls keep the existing instance and its set.
	 */
	private static void initBmeIntegration() {
		synchronized (bmeLockObj) {
			if (instance == null) {
				instance = new BMEIntegration();
				runnableSet = new HashSet<>();
			}
		}
	}
	
	/**
	 * After this, any setup runnables still queued find instance null and only log.
	 */
	private static void releaseBmeIntegration() {
		synchronized (bmeLockObj) {
			if (instance != null) {
				instance.releaseEglContext();
				instance = null;
				runnableSet.clear();
				runnableSet = null;
			}
		}
	}
	
	
	/*
	 *  remove the VideoViewController id and all related objects
	 */
	private static void releaseRenderer(int id) {
		// Dropping the id from the pending set makes an already posted setup for it skip; the id's
		// view and renderer are then freed if registered.
		synchronized (bmeLockObj) {
			if (instance != null) {
				if (runnableSet.contains(id)) {
					runnableSet.remove(id);
				}
				instance.removeRendererObjectById(id);
			}
		}
	}
	
	/**
	 * The controller arrives untyped; anything other than a VideoViewController is only logged and
	 * nothing is posted.
	 */
	private static void setSurfaceView(Object controller, boolean mirror, long handle, int id) {
		if (controller instanceof VideoViewController) {
			VideoViewController viewController = ((VideoViewController) controller);
			Runnable run = new Runnable() {
				@Override
				public void run() {
					
					if (viewController != null) {
						synchronized (bmeLockObj) {
							if (instance != null && runnableSet != null) {
								// The id is still pending only if no release removed it after
								// posting; removing it here also stops a second run.
								if (runnableSet.contains(id)) {
									instance.initializeVideoRenderer(viewController, mirror, handle, id);
									runnableSet.remove(id);
								} 
							
							} else {
								
								Logger.debug(TAG, "bme is null ???");
							
							}
						}

						// Runs outside the lock and even when setup was skipped.
						viewController.getTextureViewRenderer().requestLayout();
					}
				}
			};
			// Added before posting so the runnable is sure to find it.
			synchronized (bmeLockObj) {
				runnableSet.add(id);
			}
			uiHandler.post(run);
		} else {
			Logger.debug(TAG, "Please check if view is a TextureViewRenderer");
		}
	}
	

	
	private BMEIntegration() {
		
		this.rootEglBase = EglBase.create();
		this.videoViewControllerMap = new HashMap<Integer, VideoViewController>();
		this.videoRendererMap = new HashMap<Integer, VideoRenderer>();
	}
	
	/**
	 * An unknown id yields null from both maps, and both release helpers ignore null.
	 */
	public void removeRendererObjectById(int id) {
		VideoViewController rendererView = this.videoViewControllerMap.get(id);
		VideoRenderer videoRenderer = this.videoRendererMap.get(id);
		this.videoViewControllerMap.remove(id);
		this.videoRendererMap.remove(id);
		releaseRendererView(rendererView);
		releaseVideoRenderer(videoRenderer);
	}
	
	/*
	 * This method initializes a VideoRenderer for the view with the given native handle
	 * and registers the view and the renderer under the id, unless the view is already registered.
	 */
	public void initializeVideoRenderer(VideoViewController rendererView, boolean mirror, long handler, int id) {
		
		// A controller already registered under any id is not initialized again.
		if (!this.videoViewControllerMap.containsValue(rendererView)) {
			rendererView.getTextureViewRenderer().init(this.rootEglBase.getEglBaseContext(), null);
			rendererView.getTextureViewRenderer().setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
			rendererView.getTextureViewRenderer().setMirror(mirror);

			VideoRenderer videoRenderer = new VideoRenderer();
			// The renderer is tied to both the view and the native handle.
			videoRenderer.init(rendererView.getTextureViewRenderer(), handler);

			this.videoViewControllerMap.put(id, rendererView);
			this.videoRendererMap.put(id, videoRenderer);
			
		} else {
			Logger.debug(TAG, "We are trying to reinitialize the same view " + (mirror ? "Local" : "Remote") + " and id:" + id);
		}
	}
	
	
	public void releaseVideoRenderer(VideoRenderer videoRenderer) {
		if (videoRenderer != null) {
			videoRenderer.dispose();
		}
	}
	
	public void releaseRendererView(VideoViewController rendererView) {
		if (rendererView != null) {
			rendererView.releaseTextureView();
		}
	}
	
	/**
	 * Leaves both maps null, so this object cannot register or remove renderers afterwards;
	 * releaseBmeIntegration discards it right after.
	 */
	public void releaseEglContext() {
		if (this.rootEglBase != null) {
			this.rootEglBase.release();
			this.rootEglBase = null;
		}
		this.videoViewControllerMap = null;
		this.videoRendererMap = null;
	}
	
}
