/*
 * Wraps a TextureViewRenderer in a full-size FrameLayout. When zoom is enabled, touches on that
 * layout become pinch zoom between 1x and 4x, panning while zoomed, and a double-tap that toggles
 * between 1x and 2x. A confirmed single tap is forwarded to the click listener. The touch handler
 * and the detectors update shared fields (mode, scale, dx, dy). handlePosition clamps the
 * translation to the scaled bounds, and applyScaleAndTranslation writes the result to the view.
 * The detectors exist only after setZoomEnabled(true), which also installs the touch listener that
 * uses them.
 */
package com.belrito.bmeintegration.renderer;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class VideoViewController implements ScaleGestureDetector.OnScaleGestureListener {

	private static final float MIN_ZOOM = 1f;
	private static final float MAX_ZOOM = 4f;

	private static final int MODE_NONE = 0;
	private static final int MODE_DRAG = 1;
	private static final int MODE_ZOOM = 2;

	private final TextureViewRenderer textureViewRenderer;

	private final Context context;
	private FrameLayout mainView;

	/**
	 * Becomes DRAG on a down while zoomed and ZOOM when a second pointer lands; it returns to NONE
	 * on the final up.
	 */
	private int mode = MODE_NONE;

	private float scale = 1f;
	/**
	 * Zero means no previous factor is recorded.
	 */
	private float lastScaleFactor = 0f;

	// Where the finger first  touches the screen
	private float startX = 0f;
	private float startY = 0f;

	// How much to translate the view
	private float dx = 0f;
	private float dy = 0f;
	/**
	 * The offset kept between gestures, so the next drag resumes from it.
	 */
	private float prevDx = 0f;
	private float prevDy = 0f;

	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	/**
	 * True when dx sits exactly at its negative limit.
	 */
	private boolean isRightBorderX;

	private View.OnClickListener listener;

	private final View.OnTouchListener onTouchListener = (View v, MotionEvent event) ->
	{
		// Fed every event first, so taps and double-taps are still seen during drags.
		gestureDetector.onTouchEvent(event);

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {

				if (scale > MIN_ZOOM) {
					mode = MODE_DRAG;
					// Subtracting the previous offset lets dx resume where it stopped: with prevDx
					// 30 and a down at x=100, startX is 70, and moving to x=120 gives dx 50.
					startX = event.getX() - prevDx;
					startY = event.getY() - prevDy;
				}
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				if (mode == MODE_DRAG) {
					dx = event.getX() - startX;
					dy = event.getY() - startY;
				}
				break;
			}

			case MotionEvent.ACTION_POINTER_DOWN: {
				mode = MODE_ZOOM;
				break;
			}

			// With no break, an up while mode is NONE falls out of the switch. Otherwise the
			// stored offset is saved, and the early return skips the scale detector and clamping.
			case MotionEvent.ACTION_UP: {
				if (mode != MODE_NONE) {
					mode = MODE_NONE;
					prevDx = dx;
					prevDy = dy;
					return true;
				}
			}
		}

		scaleDetector.onTouchEvent(event);

		if (mode == MODE_ZOOM) {
			// Stops the parent from taking the gesture during a pinch.
			mainView.requestDisallowInterceptTouchEvent(true);

			handlePosition();

		} else if (mode == MODE_DRAG) {
			// While dragging, the parent may intercept only when the view is at its negative x
			// limit and dx is negative.
			mainView.requestDisallowInterceptTouchEvent(!isRightBorderX || !(dx < 0));
			handlePosition();

		}

		return true;
	};

	private final ScaleGestureDetector.OnScaleGestureListener onScaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener() {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float scaleFactor = detector.getScaleFactor();

			// A factor whose sign differs from the last recorded one is skipped and clears the
			// history. Otherwise the scale is multiplied and clamped: for example, 3 × 1.5 = 4.5
			// becomes 4.
			if (lastScaleFactor != 0 && Math.signum(scaleFactor) != Math.signum(lastScaleFactor)) {
				lastScaleFactor = 0;
			} else {
				// Calculate the new scale factor
				scale *= scaleFactor;

				// Ensure that the scale factor is within the allowed range
				scale = Math.max(MIN_ZOOM, Math.min(scale, MAX_ZOOM));

				lastScaleFactor = scaleFactor;
			}

			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {

		}
	};

	/**
	 * Zoom handling stays off until setZoomEnabled(true).
	 */
	public VideoViewController(Context context) {
		this.context = context;

		mainView = new FrameLayout(context);

		textureViewRenderer = new TextureViewRenderer(context);
		mainView.addView(textureViewRenderer);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
		);
		mainView.setLayoutParams(params);
	}

	/**
	 * Only the listener is removed; the detectors and the current scale and translation stay as
	 * they are.
	 */
	private void removeTouchListeners() {
		mainView.setOnTouchListener(null);
	}

	/**
	 * Each call builds new detectors. It ends by applying the current state through
	 * handlePosition.
	 */
	private void setTouchListeners() {
		mainView.setOnTouchListener(onTouchListener);
		scaleDetector = new ScaleGestureDetector(context, onScaleGestureListener);
		gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {

			@Override
			public void onShowPress(MotionEvent motionEvent) {

			}

			@Override
			public void onLongPress(MotionEvent motionEvent) {
			}

			@Override
			public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
				return false;
			}

			@Override
			public boolean onDown(MotionEvent motionEvent) {
				return false;
			}

			@Override
			public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
				return false;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent motionEvent) {
				return false;
			}
		});

		gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
				if (listener != null) {
					listener.onClick(mainView);
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent motionEvent) {

				// When zoomed, a double-tap resets all offsets and returns to 1x. Otherwise it
				// jumps to 2x with a fresh scale detector.
				if (scale > MIN_ZOOM) {
					startX = 0f;
					startY = 0f;
					dx = 0f;
					dy = 0f;
					prevDx = 0f;
					prevDy = 0f;
					scale = 1f;
				} else {
					scaleDetector = new ScaleGestureDetector(context, onScaleGestureListener);
					scale = 2f;
				}

				applyScaleAndTranslation();

				return true;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent motionEvent) {
				return true;
			}
		});

		// Begin handling
		handlePosition();

	}

	private void handlePosition() {
		// Limit the translation to the bounds of the scaled view
		float maxDx = (textureViewRenderer.getWidth() - (textureViewRenderer.getWidth() / scale)) / 2 * scale;
		float maxDy = (textureViewRenderer.getHeight() - (textureViewRenderer.getHeight() / scale)) / 2 * scale;

		dx = Math.min(Math.max(dx, -maxDx), maxDx);
		dy = Math.min(Math.max(dy, -maxDy), maxDy);

		// An exact float comparison, which holds when the clamp above picked −maxDx.
		isRightBorderX = dx == -maxDx;

		// Stores the clamped values so the next drag starts from them.
		prevDx = dx;
		prevDy = dy;

		applyScaleAndTranslation();
	}

	private void applyScaleAndTranslation() {
		textureViewRenderer.setScaleX(scale);
		textureViewRenderer.setScaleY(scale);
		textureViewRenderer.setTranslationX(dx);
		textureViewRenderer.setTranslationY(dy);
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
		float scaleFactor = scaleGestureDetector.getScaleFactor();

		// Same sign check and 1x–4x clamp as the field listener, working on the same scale field.
		if (lastScaleFactor != 0 && Math.signum(scaleFactor) != Math.signum(lastScaleFactor)) {
			lastScaleFactor = 0;
		} else {
			// Calculate the new scale factor
			scale *= scaleFactor;

			// Ensure that the scale factor is within the allowed range
			scale = Math.max(MIN_ZOOM, Math.min(scale, MAX_ZOOM));

			lastScaleFactor = scaleFactor;
		}

		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {

	}

	public void setClickListener(View.OnClickListener onClickListener) {
		this.listener = onClickListener;
	}

	public TextureViewRenderer getTextureViewRenderer() {
		return textureViewRenderer;
	}

	public FrameLayout getMainView() {
		return mainView;
	}

	/**
	 * BMEIntegration calls this when the id owning this controller is removed.
	 */
	public void releaseTextureView() {
		this.textureViewRenderer.release();
	}

	/**
	 * Enabling installs the listener and new detectors; disabling removes the listener only.
	 */
	public void setZoomEnabled(boolean enabled) {
		if (enabled) {
			setTouchListeners();
		} else {
			removeTouchListeners();
		}
	}
}
