/*
 * Shows the remote video and a smaller, draggable local preview inside a container, sizing both
 * from the fragment's measured size and from aspect ratios reported by the call manager. Layout
 * changes, aspect-ratio callbacks and camera rotation all clear the two surface-ready flags and
 * queue a relayout, and each layout method sets its flag again once it has sized its view. A
 * background thread started on resume polls those flags every 200 ms and, once both are set, hands
 * the two views and a click listener to the call manager. Orientation events turn the display
 * rotation into a camera angle and ask the call manager to rotate the camera only when that angle
 * changes. Clicks on the video area ask a parent CallFragment to update its call controls.
 */
package com.belrito.android.common.activity.call;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.VideoViewsAspectRatioListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.helper.AppUtils;
import com.belrito.android.log.AppLogger;
import com.ikusicloud.SmartParrot.R;

/**
 * Fragment used during video calls.
 */
public class VideoCallFragment extends com.belrito.android.common.activity.call.BaseFragment implements View.OnClickListener, VideoViewsAspectRatioListener
{
	protected static final String logTag = AppLogger.buildUiTag(VideoCallFragment.class);
	
	/**
	 * Written on the main thread by the layout methods and queued runnables, and read by
	 * SurfaceWaitThread. volatile makes each write visible to that thread's polling loop.
	 */
	private volatile boolean remoteSurfaceReady;
	private volatile boolean localSurfaceReady;	
	
	// static so the last aspect ratios are kept across fragment instances
    private static double remoteAspectRatio = 1.2222222;
    private static double localAspectRatio = 1.2222222;
	
	/**
	 * -1 matches no angle that updateOrientation computes (0, 90, 180 or 270), so the first
	 * orientation update always tries a rotation.
	 */
	private int lastDegrees = -1;
	
    /**
     * At most one thread is tracked. restartWaitThread cancels the previous one before replacing
     * it, so a superseded thread exits without calling setVideoViews.
     */
    private SurfaceWaitThread waitThread;
    private ImageView muteIndicator;
    private TextView holdStatusLabel;
    
    private SipCallManager sipCallManager;
    private OrientationEventListener orientationListener;
    private TouchDragListener localDragListener;
    
    private RelativeLayout videoContainer;
    private RelativeLayout remoteVideoView;    
    private RelativeLayout localVideoView;
    
    /**
     * -1 means not measured yet. Only layoutChangeListener sets real values, and both layout
     * methods do nothing until width and height are known.
     */
    private int viewWidth = -1;
    private int viewHeight = -1;
    
    /**
     * Constructor
     */
	public VideoCallFragment()
	{
	}
	
	@Override
	protected View getDefaultFocusView()
	{
	    return null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		AppLogger.logDebug(logTag, "[surfaces] onCreate");
        sipCallManager = CallController.getInstance().getSipCallManager();
		
        // The listener disables itself once updateOrientation reports there is no activity or
        // view, so events stop after the view is gone.
        orientationListener = new OrientationEventListener(getActivity()) {
			@Override
			public void onOrientationChanged(int orientation) 
			{
			    if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN){
			        if (!updateOrientation()) {
	                    this.disable();
	                }
			    }
			}
		};
		// Starts disabled because updateOrientation needs a view. onViewCreated enables it and
		// onDestroyView disables it again.
		orientationListener.disable();
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.call_fragment_video, container, false);
		// Records the view size whenever its bounds change and triggers a relayout of both
		// surfaces. It is removed in onDestroyView.
		view.addOnLayoutChangeListener(layoutChangeListener);
		return view;
	}

	/**
	 * Uses the onViewCreated view lifecycle callback and is the main method used to implement UI widget behavior.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
	    super.onViewCreated(view, savedInstanceState);
	    
		AppLogger.logDebug(logTag, "[surfaces] onViewCreated");
		muteIndicator = (ImageView)  view.findViewById(R.id.video_mute_light) ;
		Call currentCall = this.sipCallManager.getCurrentCall();
		// With no current call, the indicator keeps the visibility set in the layout until
		// updateMuteIndicator is called.
		if (currentCall != null) {
		    muteIndicator.setVisibility(currentCall.isMuted() ? View.VISIBLE : View.INVISIBLE);
		}

		holdStatusLabel = (TextView) view.findViewById(R.id.label_video_call_hold_status);
		holdStatusLabel.setBackgroundColor(CallController.getInstance().getColorProvider().getSecondaryBackgroundColor(holdStatusLabel.getContext()));

		videoContainer = (RelativeLayout) view.findViewById(R.id.videoViews);
		remoteVideoView = (RelativeLayout) view.findViewById(R.id.remoteVideoView);
		localVideoView = (RelativeLayout) view.findViewById(R.id.localVideoView);

		localDragListener = new TouchDragListener();		
		localVideoView.setOnTouchListener(localDragListener);
		
		// The views start hidden. The layout methods skip views that are not visible, so nothing
		// is sized until showVideo or an aspect-ratio callback makes them visible.
		videoContainer.setVisibility(View.INVISIBLE);
		localVideoView.setVisibility(View.INVISIBLE);
		remoteVideoView.setVisibility(View.INVISIBLE);

    	// Registers this fragment for aspect-ratio callbacks. onDestroyView undoes this with
    	// clearVideoListener.
    	sipCallManager.setVideoViewsListener(this);
    	videoContainer.setOnClickListener(this);

		if (orientationListener != null) {
			orientationListener.enable();
		}
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		// A fresh wait thread runs each time the fragment resumes. onPause cancels it, so
		// setVideoViews is never called from a cancelled thread.
		restartWaitThread();
	}
	
	private void restartWaitThread() 
	{
		if (waitThread != null) {
			// cancel only sets a flag. The old thread notices it at its next loop check, within
			// one 200 ms sleep.
			waitThread.cancel();
		}
		waitThread = new SurfaceWaitThread();	
		waitThread.start(); 
	}
	
	@Override
	public void onPause() 
	{
		this.stopWaitThread();
		super.onPause();
	}

	private void stopWaitThread() 
	{
		if (waitThread != null) {
			waitThread.cancel();
			waitThread = null;
		}
	}
	
    @Override
    public void onHiddenChanged(boolean hidden) 
    {
        // Only the local preview is toggled. The remote view and container keep their visibility.
        if (hidden) {
            this.localVideoView.setVisibility(View.INVISIBLE);
        } else {
            this.localVideoView.setVisibility(View.VISIBLE);
        }
        super.onHiddenChanged(hidden);
    }	

	@Override
    public void onConfigurationChanged(Configuration newConfig) 
	{
		AppLogger.logDebug(logTag, "[surfaces] onConfigurationChanged ");
		super.onConfigurationChanged(newConfig);
		// Orientation is also re-evaluated here, because a configuration change can change the
		// display rotation.
		updateOrientation();
    }

	@Override
	public void onDestroyView() 
	{
		if (orientationListener != null) {
			orientationListener.disable();
		}

		View view = this.getView();
		if (view != null) {
			view.removeOnLayoutChangeListener(layoutChangeListener);
		}
		
		if (localVideoView != null) {
		    localVideoView.setOnTouchListener(null);
		    localDragListener = null;
		}
		
		if (videoContainer != null) {
			videoContainer.setOnClickListener(null);
		}
		
		sipCallManager.clearVideoListener();
		super.onDestroyView();
	}
	
    /**
     * Registered only on videoContainer. The comparison with localVideoView keeps clicks that
     * reach this listener from the preview from toggling the controls.
     */
    @Override
    public void onClick(View view) 
    {
        // ignore clicks on local view
        if (view != localVideoView) {
            Fragment parentFragment = this.getParentFragment();
            if (parentFragment != null && parentFragment instanceof CallFragment){
                ((CallFragment) parentFragment).updateCallControlVisibility();
            }
        }
    }

	/**
	 * Requires onViewCreated to have run, since it uses the view fields. The views are made
	 * visible before resetSurfaces because the layout methods skip views that are not visible.
	 */
	public void showVideo() {
		AppLogger.logDebug(logTag, "[surfaces] showVideo");
		videoContainer.setVisibility(View.VISIBLE);
		remoteVideoView.setVisibility(View.VISIBLE);
		localVideoView.setVisibility(View.VISIBLE);
	    resetSurfaces();
	}
	
	public void updateMuteIndicator(boolean showLight) {
		this.muteIndicator.setVisibility(showLight ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * Worked cases: inactive and held shows the remote-held text only when the current call
	 * reports a remote hold, otherwise it hides the label. Active and held shows the on-hold text.
	 * Active and not held hides it. Inactive and not held leaves the label unchanged.
	 */
	public void updateHoldStatus(boolean isActive, boolean isHeld) 
	{
	    if (isActive == false && isHeld == true) {
	        Call currentCall = this.sipCallManager.getCurrentCall();
	        if (currentCall != null) {
	            if (currentCall.isRemoteHold()) {
	                this.holdStatusLabel.setVisibility(View.VISIBLE);
	                this.holdStatusLabel.setText(R.string.btn_call_held_remote_value);
	            } else {
	                this.holdStatusLabel.setVisibility(View.GONE);
	                this.holdStatusLabel.setText("");
	            }
	        }
	    } else if (isActive == true && isHeld == true) {
	        this.holdStatusLabel.setVisibility(View.VISIBLE);
	        this.holdStatusLabel.setText(R.string.onhold_uppercase);
	    } else if (isActive == true && isHeld == false) {
            this.holdStatusLabel.setVisibility(View.GONE);
            this.holdStatusLabel.setText("");
	    }

	}

    /**
     * Runs the work through post only when the ratio differs or the local surface is not laid out
     * yet. The float argument is widened to double, so an exact match with the stored value skips
     * the relayout.
     */
    @Override
    public void setLocalVideoViewAspectRatio(final float aspectRatio) 
    {
        // skip when the ratio is unchanged and the surface is already laid out
        if (localAspectRatio != (double) aspectRatio || !localSurfaceReady) {
            post(new Runnable() {
                @Override
                public void run()
                {
                    AppLogger.logDebug(logTag, "[surfaces] setLocalSurfaceAspectRatio " + aspectRatio);
                    localVideoView.setVisibility(View.VISIBLE);
                    localAspectRatio = aspectRatio;
                    // The flag is cleared before the thread restarts so the new thread waits for
                    // this relayout. layoutLocalVideo sets it again only if the view size is
                    // already known.
                    localSurfaceReady = false;
                    restartWaitThread();
                    layoutLocalVideo(aspectRatio);
                }
            });
        }
    }

    /**
     * Same flow as the local callback, applied to the remote view and remoteSurfaceReady.
     */
    @Override
    public void setRemoteVideoViewAspectRatio(final float aspectRatio) 
    {
        // skip when the ratio is unchanged and the surface is already laid out
        if (remoteAspectRatio != (double) aspectRatio || !remoteSurfaceReady) {
            post(new Runnable() {
                @Override
                public void run()
                {
                    AppLogger.logDebug(logTag, "[surfaces] setRemoteSurfaceAspectRatio " + aspectRatio);
                    remoteVideoView.setVisibility(View.VISIBLE);
                    remoteAspectRatio = aspectRatio;
                    remoteSurfaceReady = false;
                    restartWaitThread();
                    layoutRemoteVideo(aspectRatio);
                }
            });
        }
    }
    
    /**
     * Re-lays out both surfaces with the last stored ratios, which are static and can come from an
     * earlier fragment instance. After this, setVideoViews is called again once both layouts
     * finish.
     */
    private void resetSurfaces() {
        post(new Runnable() {
            @Override
            public void run()
            {
                restartWaitThread();
                remoteSurfaceReady = false;
                localSurfaceReady = false;                
                layoutRemoteVideo(remoteAspectRatio);
                layoutLocalVideo(localAspectRatio);
            }
        });  
    }

	/**
	 * The ratio is width over height. Example: view 1080x1920 with ratio 0.75 gives possibleWidth
	 * 1440, which is more than 1080, so the size is 1080x1440 and y is (1920-1440)/2 = 240. View
	 * 1920x1080 with ratio 1.5 gives width 1620 and height 1080, with x = 150.
	 */
	private void layoutRemoteVideo(double aspectRatio)
	{
		View view = this.getView();
		
		if (view != null && remoteVideoView.getVisibility() == View.VISIBLE) {
		    
            // fit the surface to one side of the view and center it along the other
            
            int viewHeight = this.viewHeight;
            // Locals are snapshots of the fields set by layoutChangeListener, so one pass uses a
            // consistent size.
            int viewWidth = this.viewWidth;

            AppLogger.logDebug(logTag, "[surfaces] viewHeight: " + viewHeight + " viewWidth: " + viewWidth);
            
            if (viewHeight != -1 && viewWidth != -1) {

                ViewGroup.LayoutParams params = remoteVideoView.getLayoutParams();
                AppLogger.logDebug(logTag, "[surfaces] setRemoteSurfacePosition LayoutParams before width: " + params.width + " height: " + params.height);
                
                int possibleWidth = (int )(viewHeight * aspectRatio);
                if (possibleWidth > viewWidth) {
                    
                    // fit to width, center vertically
                    params.width = viewWidth; 
                    params.height = (int) (viewWidth / aspectRatio); 
                    remoteVideoView.setLayoutParams(params);
                    
                	remoteVideoView.setX(0);
                	remoteVideoView.setY((viewHeight - params.height) / 2);
                } else {
                    
                    // fit to height, center horizontally
                    params.width = (int) (viewHeight * aspectRatio);
                    params.height = viewHeight;    
                    remoteVideoView.setLayoutParams(params);
                	remoteVideoView.setX((viewWidth - params.width) / 2);
                	remoteVideoView.setY(0);
                }
                
                // The container is asked to lay out again so the new size and position take
                // effect.
                this.videoContainer.requestLayout();
                
                remoteSurfaceReady = true;    
                AppLogger.logDebug(logTag, "[surfaces] setRemoteSurfaceReady true");
            }
		}
	}

	/**
	 * The preview is a quarter of the shorter side. Example: portrait 1080x1920 with ratio 0.75
	 * gives 270x360. Landscape 1920x1080 with ratio 1.5 gives 405x270. A square view counts as
	 * landscape.
	 */
	private void layoutLocalVideo(double aspectRatio)
	{
	    View view = this.getView();
        
        if (view != null && localVideoView.getVisibility() == View.VISIBLE) {
            
            int viewHeight = this.viewHeight;
            int viewWidth = this.viewWidth;
            
            if (viewHeight != -1 && viewWidth != -1) {
                          
                // the local preview takes a quarter of the shorter side of the view
                boolean isLandscape = viewHeight <= viewWidth;
              
                ViewGroup.LayoutParams p = localVideoView.getLayoutParams();
                if (isLandscape) {	              
                    p.height = viewHeight/4;
                    p.width = (int) (p.height * aspectRatio);
	                localVideoView.setLayoutParams(p);
            	    
                } else {
                    p.width = viewWidth / 4;
                    p.height = (int) (p.width / aspectRatio);
                    localVideoView.setLayoutParams(p);
                }
                
                AppLogger.logDebug(logTag, "[surfaces] setLocalSurfacePosition width: " + p.width + " height: " + p.height + " isLandscape " + isLandscape);
                
                // The preview may move between a medium horizontal inset and the right edge minus
                // its width. Vertically it runs from the top down to the bottom edge minus its
                // height and the call-control height.
                int minLocalXBound = AppUtils.getDimensionOffset(CallController.getInstance().getContext(), R.dimen.viewOffsetMedium);
                int maxLocalXBound = viewWidth - p.width; 
                int minLocalYBound = 0;
                int maxLocalYBound = (viewHeight - p.height) - AppUtils.getDimensionOffset(CallController.getInstance().getContext(), R.dimen.video_control_height);

                // Bounds are refreshed on each relayout so dragging respects the current view
                // size.
                localDragListener.setBounds(minLocalXBound, maxLocalXBound, minLocalYBound, maxLocalYBound);
                
                // keep a dragged preview where it is, otherwise place it at the default corner
                if (localDragListener.isDragging()) {
                    // clamp a dragged preview into the new bounds
                    float x = this.localVideoView.getX();
                    // Only the upper bounds are clamped here. The default placement is the
                    // lower-left corner, at the minimum x and maximum y.
                    float y = this.localVideoView.getY();
                    if(x > maxLocalXBound) {
                    	this.localVideoView.setX(maxLocalXBound);
                    }
                    if(y > maxLocalYBound) {
                    	this.localVideoView.setY(maxLocalYBound);
                    }                    
                } else {
               		// isDragging turns false only on ACTION_CANCEL. After any move, later
               		// relayouts therefore keep the user's position instead of resetting to this
               		// corner.
               		localVideoView.setX(minLocalXBound);
               		localVideoView.setY(maxLocalYBound);
                }
   
                this.videoContainer.requestLayout();
                
                localSurfaceReady = true;  
                AppLogger.logDebug(logTag, "[surfaces] setLocalSurfaceReady true");
            }
        }
	}
	
	/**
	 * Resets the surfaces and asks the call manager to rotate the camera.
	 * 
	 * @param displayOrientation display rotation in degrees
	 */
	private boolean rotateCamera(int displayOrientation)
	{
	    // The surfaces are reset before the rotation request, so setVideoViews is issued again
	    // after the camera turns.
	    AppLogger.logDebug(logTag, "[surfaces] rotateCameraOnOrientationChange " + displayOrientation);
		resetSurfaces();
		
		boolean wasRotated = false;

		try {
		    // Any exception from the call manager is logged and treated as not rotated.
		    // lastDegrees then stays unchanged, so the next orientation event retries.
		    wasRotated = this.sipCallManager.rotateCamera(displayOrientation);
		} catch (Exception e) {
			AppLogger.logException(AppLogger.buildCcTag(this.getClass()), "", e);
		}
		return wasRotated;
	}

	// rotates the camera to match the display; returns false when the fragment has no activity or view
	private boolean updateOrientation() 
	{
		// Returns true whenever the activity and view exist, even if the rotation fails. This
		// keeps the orientation listener enabled.
		int degrees = 0;
		boolean wasUpdated;
		
		Activity activity = getActivity();
		if (activity != null && !isDetached() && getView() != null)
		{
				// Maps the display rotation constant to degrees. Any other value leaves 0.
				int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();		
				switch (rotation) 
				{
					case Surface.ROTATION_0: 
						 break;
			            
					case Surface.ROTATION_90: 
						 degrees = 90;
						 break;
						 
					case Surface.ROTATION_180:
						 degrees = 180;
						 break;
			            
					case Surface.ROTATION_270: 
				         degrees = 270;
				         break;
				}
				
				// devices whose natural orientation is landscape are offset by 90 degrees
				boolean defaultLandscape = CallController.getInstance().isDefaultOrientationLandscape();
				if (defaultLandscape) {
	                AppLogger.logDebug(logTag, "[surfaces] " + "Device is landscape by default");					
					// Example: ROTATION_270 on a device whose natural orientation is landscape
					// gives 270 + 90 = 360, which wraps to 0.
					degrees += 90;
					if (degrees >= 360) degrees = degrees - 360;
				}
				
				// only rotate when the angle changed since the last successful rotation
				if ((degrees != lastDegrees) && rotateCamera(degrees)) {
					// The angle is recorded only after a successful rotation, so an unchanged
					// angle skips rotateCamera entirely.
					this.lastDegrees = degrees;
				}
				wasUpdated = true;
		} else {
			wasUpdated = false;
		}

		return wasUpdated;
	}
	
	private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener()
    {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
        {
            // Reacts only when the bounds actually change, which avoids a relayout loop from the
            // requestLayout calls in the layout methods.
            if (top != oldTop || right != oldRight || bottom != oldBottom || left != oldLeft) {
                AppLogger.logDebug(logTag, "[surfaces] onLayoutChangeListener left " + left + " oldLeft " + oldLeft + " top " + top + " oldTop " + oldTop
                        + " right " + right + " oldRight " + oldRight + " bottom " + bottom + " oldBottom " + oldBottom);
                viewWidth = view.getWidth();
                viewHeight = view.getHeight();
                resetSurfaces(); 
            }
        }
    };

	/**
	 * Waits for both surfaces to be laid out before handing the views to the call manager. Each
	 * instance runs once and is never restarted.
	 */
	private class SurfaceWaitThread extends Thread
	{
		private boolean cancelled;

		public SurfaceWaitThread()
		{
			super("WaitSurfacesThread");
		}

		@Override
		public void run() 
		{
			// Both flags must be true. A relayout that clears either flag while this thread waits
			// keeps it polling.
			while (!VideoCallFragment.this.localSurfaceReady || !VideoCallFragment.this.remoteSurfaceReady) {
				if (cancelled) {
					break;
				} else {
					try {
						// An interrupt is swallowed and the loop continues. Only cancel ends it
						// early.
						sleep(200);
					} catch (InterruptedException e) {
					}
				}
			}
			// ensure this isn't called on stale fragments
			if (!cancelled) {
			    // parentClickListener lets taps handled by the call manager reach the parent
			    // CallFragment.
			    VideoCallFragment.this.sipCallManager.setVideoViews(localVideoView, remoteVideoView, parentClickListener);
			}
		}

		public void cancel() {
			this.cancelled = true;
		}
	}
	
	/**
	 * Delegates click events to the CallFragment call control GUI.
	 */
	View.OnClickListener parentClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View view)
        {
            Fragment parentFragment = VideoCallFragment.this.getParentFragment();
            if (parentFragment != null && parentFragment instanceof CallFragment){
                ((CallFragment) parentFragment).updateCallControlVisibility();
            }
        }
    };
	
	/**
	 * Moves the view by raw screen-coordinate deltas, which stay consistent while the view itself
	 * moves. It returns true for every event so the gesture keeps coming to this view.
	 */
	private static class TouchDragListener implements View.OnTouchListener
    {
        private float lastRawX;
        private float lastRawY;
        private int activePointerId = -1;
        private boolean dragging;
        
        private int minX;
        private int maxX;
        
        private int minY;
        private int maxY;
        
        @Override
        public boolean onTouch(View view, MotionEvent event) 
        {
            int action = event.getActionMasked();
            switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                // Save the ID of this pointer (in case of subsequent multi-touch events)
                activePointerId = event.getPointerId(0);
                break;
                
            case MotionEvent.ACTION_CANCEL:
                view.getParent().requestDisallowInterceptTouchEvent(false);
                dragging = false;
                activePointerId = -1;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                final int pointerIndex = event.getActionIndex();
                final int pointerId = event.getPointerId(pointerIndex);
                if (pointerId == activePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    // The last position is reset from the event so the next move does not jump by
                    // the lifted finger's offset.
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    activePointerId = event.getPointerId(newPointerIndex);
                }
                break;

            case MotionEvent.ACTION_UP:
                view.getParent().requestDisallowInterceptTouchEvent(false);
                activePointerId = -1;
                break;

            case MotionEvent.ACTION_MOVE:
                // Stops the parent from intercepting the gesture while the preview is dragged.
                // ACTION_UP and ACTION_CANCEL release this.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                dragging = true;
                
                float moveX = event.getRawX();
                float moveY = event.getRawY();
                
                float dx = moveX - lastRawX;
                float dy = moveY - lastRawY;
                
                float newxLocation = view.getX() + dx;
                float newyLocation = view.getY() + dy;

                // only move the view while it stays inside the bounds
                if (newxLocation > minX && newxLocation < maxX) {
                    // Each axis is checked on its own, with strict bounds. Example: with minX 16,
                    // x 20 and dx -10, the new x is 10, so x stays 20 while y may still move.
                    view.setX(view.getX() + dx);
                }
                if (newyLocation > minY && newyLocation < maxY) {
                    view.setY(view.getY() + dy);
                }
                
                view.invalidate();
                lastRawX = moveX;
                lastRawY = moveY;
                break;
            }
            return true;
        }
        
        public boolean isDragging() {
            return this.dragging;
        }
        
        /**
         * Called from layoutLocalVideo on every relayout. Until then all bounds are 0, which
         * blocks every move.
         */
        public void setBounds (int minX, int maxX, int minY, int maxY) 
        {
            this.minX = minX;     
            this.maxX = maxX;
            
            this.minY = minY;     
            this.maxY = maxY;
            
        }
    }

}
