/*
 * Holds one lazily created manager and one ImageCache, both in static fields, and forwards add,
 * remove, get and display calls to that cache. The cache's memory budget is a quarter of the
 * maximum heap, and it uses the "images" disk directory. When no cache exists, each forwarding
 * method logs the fact and returns null or does nothing.
 */
package org.belrito.iris.image;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;

import com.belrito.android.log.AppLogger;
import org.belrito.iris.customviews.AvatarDrawable;

public class ImageLoadManager {
    private static ImageLoadManager instance = null;
    private static ImageCache imageCache = null;

    /**
     * If the first call passes a null context, it returns null and creates nothing. Once an
     * instance exists, the context argument is ignored.
     */
    public static ImageLoadManager getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new ImageLoadManager();
            imageCache = instance.createImageCache(context);
        }
        return instance;
    }

    /**
     * Clears only the instance field, on a new thread. imageCache keeps its value, so old
     * references keep working until the next getInstance builds a new manager and replaces the
     * static cache.
     */
    public void recycle() {
        if (imageCache != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    instance = null;
                }
            }).start();
        }
    }

    /**
     * Both createImageCache and getInstance assign the static field, with the same object. With a
     * 0.25 share, a 201326592-byte heap gives a 49152 KB memory budget.
     */
    private ImageCache createImageCache(Context context) {
        WindowManager wm = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        DisplayMetrics dMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dMetrics);
        int longSide = dMetrics.heightPixels;
        int shortSide = dMetrics.widthPixels;
        if (longSide <= shortSide) {
            longSide = shortSide;
        }
        int halfLongSide = longSide / 2;
        ImageCache.CacheParams cacheParams = new ImageCache.CacheParams(context, "images");
        cacheParams.setMemCacheSizePercent(0.25f);
        imageCache = new ImageCache(cacheParams);
        return imageCache;
    }

    public void removeImage(String id, boolean fullRemove) {
        if (imageCache != null) {
            AppLogger.logDebug("ImageLoadManager", "[ImageLoader] Removing the Bitmap Image from the Cache for the ID:"+id);
            imageCache.removeBitmap(id, fullRemove);
        }
    }

    public void addImage(String id, BitmapDrawable bitmap, String path, String mimeType, Long size) {
        if (imageCache != null) {
            AppLogger.logDebug("ImageLoadManager", "[ImageLoader] Adding the Bitmap Image to the Cache for the ID:"+id);
            //Make sure previously inserted image is removed before entry
            imageCache.removeBitmap(id, false);
            imageCache.addBitmap(id, bitmap, path, mimeType, size);
        } else {
            AppLogger.logDebug("ImageLoadManager", "[ImageLoader] ImageCache is null");
        }
    }

    public BitmapDrawable displayImage(String id, AvatarDrawable defaultImg,
                                      ImageView imageView) {
        BitmapDrawable bitmap = null;
        if (imageCache != null) {
        	// Checks the memory and disk caches only. displayImageWithDefault is the variant that
        	// also tries MediaStore.
        	bitmap = imageCache.displayFromCache(id, defaultImg, imageView);
        } else {
            AppLogger.logDebug("ImageLoadManager", "[ImageLoader] ImageCache is null");
        }
        return bitmap;
    }
    
    public BitmapDrawable getImage(String id) {
        BitmapDrawable bitmap = null;
        if (imageCache != null) {
            AppLogger.logDebug("ImageLoadManager", "[ImageLoader] ImageCache is trying to load the image -  ID :"+id);
            // The result is never null while a cache exists, though it may wrap a null bitmap.
            bitmap = imageCache.getDrawable(id);
        } else {
            AppLogger.logDebug("ImageLoadManager", "[ImageLoader] ImageCache is null");
        }
        return bitmap;
    }

    public BitmapDrawable displayImageWithDefault(String id, AvatarDrawable defaultImg,
                                      ImageView imageView) {
        BitmapDrawable bitmap = null;
        if (imageCache != null){
            AppLogger.logDebug("ImageLoadManager", "[ImageLoader] ImageCache is trying to load the image with defaultImage-  ID :"+id);
            bitmap = imageCache.loadBitmapIntoView(id, defaultImg, imageView);
        } else {
            AppLogger.logDebug("ImageLoadManager", "[ImageLoader] ImageCache is null");
        }
        return bitmap;
    }
    
    public BitmapDrawable displayBorderedImage(String id, AvatarDrawable defaultImg,
    									   ImageView imageView, int borderBG, int defaultBG) {
    	BitmapDrawable bitmap = null;
		if (imageCache != null) {
			AppLogger.logDebug("ImageLoadManager", "[ImageLoader] ImageCache is trying to load the image inside the circle - ID :"+id);
			bitmap = imageCache.displayBordered(id, defaultImg, imageView, borderBG, defaultBG);
		} else {
			AppLogger.logDebug("ImageLoadManager", "[ImageLoader] ImageCache is null");
		}
		return bitmap;
	}
}
