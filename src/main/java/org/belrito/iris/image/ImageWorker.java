package org.belrito.iris.image;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import com.belrito.android.log.AppLogger;
import org.belrito.iris.util.IrisUtils;

/**
 * This class wraps up completing some arbitrary long running work when loading a bitmap to an
 * ImageView. It handles things like using a memory and disk cache and running the work in a
 * background thread.
 */
public abstract class ImageWorker {
    /**
     * Drawn as the view background under the fade in setImageWithFade.
     */
    private Bitmap placeholder;
    private boolean fadeIn = true;
	private boolean paused = false;
	protected boolean workPaused = false;
	/**
	 * Monitor that background tasks wait on while workPaused is true. onCancelled notifies it so a
	 * cancelled task leaves the wait loop.
	 */
	private final Object pauseLock = new Object();
	private Context context;
	protected Resources resources;
	private ImageCache imageCache;

	protected ImageWorker(Context context, ImageCache imageCache) {
		super();
		this.context = context;
		resources = context.getResources();
		this.imageCache = imageCache;
		if (this.imageCache != null) {
			new CacheFlushTask().execute(Integer.valueOf(1));
		}
	}

	/**
	 * Load an image specified by the data parameter into an ImageView (override
	 * {@link ImageWorker#decodeBitmap(Object, ContentValues)} to define the processing logic). A
	 * cache will be used if an {@link ImageCache} was passed to the constructor. If the image is
	 * found in the cache, it is set immediately, otherwise an {@link AsyncTaskBase} will be created
	 * to asynchronously load the bitmap.
	 * 
	 * @param data
	 *            The data of the image to load.
	 * @param key
	 *            The key used for storing the image in the cache.
	 * @param imageView
	 *            The ImageView to bind the loaded image to.
	 */
	public void loadImage(Object data, String key, ImageView imageView,
			ContentValues contentValue) {
		// Null data loads nothing. No running task on the view is cancelled, and the view keeps
		// what it shows.
		if (data == null) {
			return;
		}

		BitmapDrawable value = null;

		if (imageCache != null) {
			value = imageCache.getDrawable(key);
		}

		// Cache hit: the drawable is set synchronously on the calling thread. useCustomLoader runs
		// first so layout params are in place before the image, then effects are applied and faded
		// in.
		if (value != null && value.getBitmap() != null) {
		    useCustomLoader(data, key, imageView, contentValue);

			imageView.setImageDrawable(value);

			Bitmap finalBitmap = applyEffects(context, imageView, value,
					contentValue);
			// Fade in the bitmap
			setImageWithFade(imageView, new BitmapDrawable(resources,
					finalBitmap));
		} else if (cancelPotentialWork(data, key, imageView)) {
			// Reached only when no task for the same data and key is already running on this view.
			final BitmapWorkerTask task = new BitmapWorkerTask(data, key,
					imageView, contentValue);
			final AsyncDrawable asyncDrawable = new AsyncDrawable(resources,
					null, task);

			// The AsyncDrawable must be on the view before the task starts. Otherwise
			// getAttachedImageView in the task may find no matching task and skip the disk read
			// and decode.
			useCustomLoader(data, key, imageView, contentValue);

			imageView.setImageDrawable(asyncDrawable);

			task.executeOnExecutor(
					AsyncTaskBase.THREAD_POOL_EXECUTOR, new Void[0]);
		}
	}

	/**
	 * An {@link AsyncTaskBase} that handles the work of creating the Bitmap for the
	 * ImageView
	 */
	private class BitmapWorkerTask extends AsyncTaskBase<Void, Void, BitmapDrawable> {
		private Object data;
		/**
		 * Weak so a pending task does not keep the view alive after it is discarded.
		 */
		private final WeakReference<ImageView> imageViewRef;
		private ContentValues values;
		private String cacheKey;

		public BitmapWorkerTask(Object data, String key, ImageView imageView,
				ContentValues contentValues) {
			this.data = data;
			imageViewRef = new WeakReference<ImageView>(imageView);
			values = contentValues;
			cacheKey = key;
		}

		/**
		 * Background processing.
		 */
		@Override
		protected BitmapDrawable doInBackground(Void... params) {
			String key = String.valueOf(data);
			BitmapDrawable value = null;
			Bitmap bitmap = null;

			// Wait here if work is paused and the task is not cancelled
			synchronized (pauseLock) {
				// A loop rather than a single wait, so spurious wakeups and interrupts re-check
				// the condition. Cancellation ends the wait.
				while (workPaused && !isCancelled()) {
					try {
						pauseLock.wait();
					} catch (InterruptedException e) {
						AppLogger.logException("ImageWorker", e.getMessage(), e);
					}
				}
			}

			// Check disk cache in background thread
			if (imageCache != null && !isCancelled()
					&& getAttachedImageView() != null && !paused) {
				bitmap = imageCache.readDiskBitmap(cacheKey);
			}

			// If the bitmap was not found in the cache, then run gradual bitmap
			// processing now.
			if (bitmap == null && !isCancelled()
					&& getAttachedImageView() != null && !paused) {
				bitmap = decodeBitmap(data, values);
			}

			if (bitmap != null) {
				if (IrisUtils.isApi11OrAbove()) {
					value = new BitmapDrawable(resources, bitmap);
				} else {
					// Below API 11 the drawable is wrapped for the reference counting in
					// CachedBitmapDrawable.
					value = new CachedBitmapDrawable(resources, bitmap);
				}

				// Add final bitmap to caches
				if (imageCache != null) {
					// Cached even if the view has since been rebound, so the decode is not wasted.
					imageCache.addBitmap(cacheKey, value, null, null, 0L);
				}
			}

			return value;
		}

		/**
		 * Once the image is processed, associates it to the imageView
		 */
		@Override
		protected void onPostExecute(BitmapDrawable value) {
			// if cancelled or paused, we don't want the value set on the
			// ImageView
			if (isCancelled() || paused) {
				// Paused is checked again on the main thread, since it may have changed after
				// doInBackground finished.
				value = null;
			}

			final ImageView imageView = getAttachedImageView();
			if (value != null && imageView != null) {
				Bitmap finalBitmap = applyEffects(context, imageView, value,
						values);
				setImageWithFade(imageView, new BitmapDrawable(resources,
						finalBitmap));
			}
		}

		@Override
		protected void onCancelled(BitmapDrawable value) {
			super.onCancelled(value);
			synchronized (pauseLock) {
				// Wakes tasks blocked on pauseLock so they see isCancelled and exit.
				pauseLock.notifyAll();
			}
		}

		/**
		 * Returns the ImageView associated with this task as long as the
		 * ImageView's task is still this task.
		 */
		private ImageView getAttachedImageView() {
			final ImageView imageView = imageViewRef.get();
			final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

			// Identity check: only the last task bound to the view may set its result.
			if (this == bitmapWorkerTask) {
				return imageView;
			}

			return null;
		}
	}

	/**
	 * A custom {@link Drawable} that will be attached to the imageView while
	 * the work is in progress. Contains a reference to the actual worker task,
	 * so that it can be stopped if a new binding is required, and makes sure
	 * that only the last started worker task can bind its result.
	 */
	private static class AsyncDrawable extends BitmapDrawable {
		/**
		 * Weak so the drawable does not keep a finished or cancelled task alive.
		 */
		private final WeakReference<BitmapWorkerTask> taskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap,
				BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			taskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
		}

		public BitmapWorkerTask getTask() {
			return taskReference.get();
		}
	}

	/**
	 * Cancels the work in progress on the ImageView if it is for other data or another key.
	 * 
	 * @return false if the same work is already in progress, else true.
	 */
	public static boolean cancelPotentialWork(Object data, String key,
			ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			final Object bitmapData = bitmapWorkerTask.data;
			String bitmapTaskKey = bitmapWorkerTask.cacheKey;
			// Cancels when data differs, or when a key is given and differs. A null key matches
			// any running key.
			if (bitmapData == null || !bitmapData.equals(data)
					|| (key != null && !bitmapTaskKey.equals(key))) {
				// true allows interrupting the task's thread.
				bitmapWorkerTask.cancel(true);
			} else {
				// The same work is already in progress.
				return false;
			}
		}
		// No task associated with the ImageView, or an existing task was
		// cancelled
		return true;
	}

	/**
	 * @param imageView
	 *            Any imageView
	 * @return Retrieve the currently active work task (if any) associated with
	 *         this imageView. null if there is no such task.
	 */
	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getTask();
			}
		}

		return null;
	}

	/**
	 * The main processing method. This happens in a background thread and is
	 * used when the bitmap is not found in the cache.
	 */
	protected abstract Bitmap decodeBitmap(Object data, ContentValues value);

	/**
	 * Called before the image is set on the ImageView so a subclass can do any custom
	 * work, e.g. set the layout.
	 * 
	 * @return true if the subclass has done custom work else false
	 */
	public boolean useCustomLoader(Object data, String key,
			ImageView imageView, ContentValues contentValue) {
		// loadImage ignores the return value.
		return false;
	}

	/**
	 * Called when the processing is complete and the final bitmap should be set on the ImageView.
	 * Crossfade the image view to drawable with a basic transition drawable
	 */
	private void setImageWithFade(ImageView imageView, Drawable drawable) {
		if (fadeIn) {
			final TransitionDrawable td = new TransitionDrawable(
					new Drawable[] {
							new ColorDrawable(android.R.color.transparent),
							drawable });
			// Set placeholder to backg for cross fade
			imageView.setBackgroundDrawable(new BitmapDrawable(resources,
					placeholder));
			imageView.setImageDrawable(td);
			// 200 ms cross-fade from the first layer to the loaded image.
			td.startTransition(200);
		} else {
			imageView.setImageDrawable(drawable);
		}
	}

	protected ImageCache getImageCache() {
		return imageCache;
	}

	protected void clearCache() {
		if (imageCache != null) {
			imageCache.clearCache();
		}
	}

	protected class CacheFlushTask extends AsyncTaskBase {

		@Override
		protected Object doInBackground(Object[] params) {
			return flush(params);
		}

		protected Void flush(Object... params) {
			// Only 0 clears the cache. Any other value does nothing.
			switch ((Integer) params[0]) {
			case 0:
				clearCache();
				break;
			}
			return null;
		}
	}

	/**
	 * Set fade in to true if you want the final destination bitmap to fade in
	 * from the placeholder bitmap.
	 * 
	 * @param fadeIn
	 */
	public void setFadeIn(boolean fadeIn) {
		this.fadeIn = fadeIn;
	}

    public Context getContext() {
        return context;
    }

    public Bitmap applyEffects(Context context, ImageView imageView,
            BitmapDrawable value, ContentValues values) {
        // No effects by default: the bitmap is returned unchanged.
        return value.getBitmap();
	}
}
