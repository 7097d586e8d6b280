package org.belrito.iris.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * An extended {@link BitmapDrawable} used for utilizing reference counting for managing Bitmap use
 * and reuse.
 * 
 * Can be used just like BitmapDrawable. The difference is that the user has to call setCached(true)
 * when this BitmapDrawable is added to a cache and setCached(false) when it is removed from it.
 */
public class CachedBitmapDrawable extends BitmapDrawable {
	private boolean recyclable;
	/**
	 * Every setCached(true) must be matched by setCached(false), or the count never reaches zero.
	 */
	private int cacheRefCount = 0;
	private int displayRefCount = 0;

	public CachedBitmapDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}

	/**
	 * Mark whether this BitmapDrawable is currently available in a cache or not. To be called from
	 * the BitmapCache when adding and removing BitmapDrawables to the cache.
	 * 
	 * @param isCached
	 *            true when added to a cache, false when removed from it.
	 */
	public void setCached(boolean isCached) {
		synchronized (this) {
			if (isCached) {
				cacheRefCount++;
			} else {
				cacheRefCount--;
			}
		}
		// Called outside the counting block. recycleIfUnused takes the same lock itself.
		recycleIfUnused();
	}

	private synchronized void recycleIfUnused() {
		// Recycles only when nothing caches or displays it and recyclable is set. hasValidBitmap
		// prevents a second recycle.
		if (cacheRefCount <= 0 && displayRefCount <= 0 && recyclable
				&& hasValidBitmap()) {
			getBitmap().recycle();
		}
	}

	private synchronized boolean hasValidBitmap() {
		Bitmap bitmap = getBitmap();
		return bitmap != null && !bitmap.isRecycled();
	}
}
