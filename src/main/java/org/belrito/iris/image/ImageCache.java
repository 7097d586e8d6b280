/*
 * Keeps decoded images in a memory LRU cache keyed by a string id and sized in kilobytes, and
 * falls back to decoding the file whose path CacheManager has recorded for that id. addBitmap
 * fills both layers; getDrawable, readDiskBitmap and the three display methods read them back,
 * checking memory first and then disk. A disk hit is returned but not put back into memory. Plain
 * BitmapDrawables that leave the memory cache have their bitmaps kept under soft references, and
 * getReusableBitmap hands them out when they fit. The display methods show a circle-cropped image
 * in the ImageView, or the default drawable on a miss.
 */
package org.belrito.iris.image;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import com.belrito.android.log.AppLogger;
import org.belrito.iris.customviews.AvatarDrawable;
import org.belrito.iris.datamodel.db.FileMetadata;
import org.belrito.iris.util.CacheManager;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;

public class ImageCache {
    /**
     * JPEG is copied into each new CacheParams as its default format.
     */
    private static final Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    private CacheParams cacheParams;
    private LruCache<String, BitmapDrawable> memoryCache;
    private Set<SoftReference<Bitmap>> reusableBitmaps;

    /**
     * Cache settings. memCacheSize is in kilobytes to match sizeOf below, so the default of 5120
     * is about 5 MB.
     */
    public static class CacheParams {
        public Bitmap.CompressFormat compressFormat = ImageCache.compressFormat;
        public File diskCacheDir;
        public boolean diskCacheEnabled = true;
        /**
         * 10485760 bytes is 10 * 1024 * 1024, or 10 MB.
         */
        public int diskCacheSize = 10485760;
        public boolean initDiskCacheOnCreate = true;
        public int memCacheSize = 5120;
        public boolean memoryCacheEnabled = true;
        public int quality = 70;

        public CacheParams(Context context, String uniqueName) {
            // getDiskCacheDir may create a subdirectory on disk as a side effect of building the
            // params.
            this.diskCacheDir = ImageCache.getDiskCacheDir(context, uniqueName);
        }

        public void setMemCacheSizePercent(float percent) {
            if (percent < 0.01f || percent > 0.8f) {
                throw new IllegalArgumentException(
                        "setMemCacheSizePercent - percent must be between 0.01 and 0.8 (inclusive)");
            }
            // Converts a share of the maximum heap into kilobytes. For example, 0.25 of a
            // 268435456-byte heap is 67108864 bytes, which gives 65536 KB.
            this.memCacheSize = Math.round((percent * ((float) Runtime.getRuntime().maxMemory())) / 1024.0f);
        }
    }

    public ImageCache(CacheParams cacheParams) {
        initCache(cacheParams);
    }

    /**
     * When memoryCacheEnabled is false, memoryCache stays null, and every method below checks for
     * null before using it.
     */
    private void initCache(CacheParams cacheParams) {
        this.cacheParams = cacheParams;
        if (this.cacheParams.memoryCacheEnabled) {
            if (IrisUtils.isApi11OrAbove()) {
                // The reuse set exists only on API 11 and above. Iterating it still requires
                // holding its lock, which getReusableBitmap does.
                this.reusableBitmaps = Collections.synchronizedSet(new HashSet());
            }
            this.memoryCache = new LruCache<String, BitmapDrawable>(this.cacheParams.memCacheSize) {
                @Override
                protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
                    // LruCache calls this on eviction, on remove, and when put replaces a key. A
                    // CachedBitmapDrawable only has its flag cleared. Any other drawable offers
                    // its bitmap for reuse, and the same API check guards the reuse set, which is
                    // null on older versions.
                    if (CachedBitmapDrawable.class.isInstance(oldValue)) {
                        ((CachedBitmapDrawable) oldValue).setCached(false);
                    } else if (IrisUtils.isApi11OrAbove()) {
                        reusableBitmaps.add(new SoftReference(oldValue.getBitmap()));
                    }
                }

                @Override
                protected int sizeOf(String key, BitmapDrawable value) {
                    // Entry cost in kilobytes, never below 1. For example, a 100x100 ARGB_8888
                    // bitmap is 40000 bytes, which costs 39.
                    int bitmapSize = ImageCache.getBitmapSize(value) / 1024;
                    return bitmapSize == 0 ? 1 : bitmapSize;
                }
            };
        }
    }

    /**
     * Does nothing unless both the id and the drawable are non-null. An empty path keeps the image
     * in memory only, with no disk record.
     */
    public void addBitmap(String message, BitmapDrawable bitmap, String path, String mimeType, Long size) {
        AppLogger.logDebug("ImageCache", "[ImageCache] Adding the Bitmap Image to the Cache:"+message);
        if (message != null && bitmap != null) {
            if (this.memoryCache != null) {
                // The cached flag is set before put, so a replaced or evicted entry later has it
                // cleared by entryRemoved.
                if (CachedBitmapDrawable.class.isInstance(bitmap)) {
                    ((CachedBitmapDrawable) bitmap).setCached(true);
                }
                this.memoryCache.put(message, bitmap);
            }
            if (!TextUtils.isEmpty(path)) {
                CacheManager.getInstance().addEntry(message, path, mimeType, size);
            }
        }
    }

    /**
     * Never returns null. On a memory miss it wraps whatever readDiskBitmap gives, which can be a
     * null bitmap.
     */
    public BitmapDrawable getDrawable(String message) {
        BitmapDrawable bitmapDrawable = null;
        if (this.memoryCache != null) {
            bitmapDrawable = (BitmapDrawable) this.memoryCache.get(message);
        }
        if (bitmapDrawable == null) {
            return new BitmapDrawable(null, readDiskBitmap(message));
        }
        return bitmapDrawable;
    }

    /**
     * With fullDiskCache false, only the memory entry goes and the CacheManager path record stays.
     * Any exception is logged, not thrown.
     */
    public void removeBitmap(String message, boolean fullDiskCache) {
        AppLogger.logDebug("ImageCache", "[ImageCache] removing image from cache"+message);
        Exception e;
        try {
            if (this.memoryCache != null) {
                this.memoryCache.remove(message);
            }
            if (fullDiskCache) {
                CacheManager.getInstance().removeEntry(message, null);
            }
        } catch (Exception e2) {
            e = e2;
            AppLogger.logException("ImageCache", e.getMessage(), e);
        }
    }

    /**
     * Like displayFromCache, but adds a third step: the id is parsed as a URI and decoded through
     * MediaStore, and a successful result is added to the cache. Returns the uncropped drawable,
     * or null when every source misses.
     */
    public BitmapDrawable loadBitmapIntoView(String id, AvatarDrawable defaultImg, ImageView imageView) {
        /*
        Note - This function should be called from the UI thread always.
         */
        BitmapDrawable bitmap = null;
        if (TextUtils.isEmpty(id)) {
            // Set default
            AppLogger.logDebug("ImageCache", "[ImageLoader]::BitmapURI Loading the default image since the id is null");
            imageView.setBackgroundResource(android.R.color.transparent);
            imageView.setImageDrawable(defaultImg);
        } else {
            // Memory Cache
            if (this.memoryCache != null) {
                AppLogger.logDebug("ImageCache", "[ImageLoader]::BitmapURI Loading from memory cache");
                bitmap = (BitmapDrawable) this.memoryCache.get(id);
            }

            // Check in the disk LRUCache
            if (bitmap == null) {
                AppLogger.logDebug("ImageCache", "[ImageLoader]::BitmapURI No entry in the memory cache for this id - " + id);
                Bitmap diskBitmap = readDiskBitmap(id);
                if (diskBitmap != null) {
                    AppLogger.logDebug("ImageCache", "[ImageLoader]::BitmapURI Found entry in the disk cache. - " + id);
                    bitmap = new BitmapDrawable(null, diskBitmap);
                }
            }

            if (bitmap == null) {
                try {
                    AppLogger.logDebug("ImageCache", "[ImageLoader]::BitmapURI Loading the image from the MediaStore - " + id);
                    Context context = imageView.getContext();
                    // For file URIs the URI path is used as the file path both for the cache record
                    // and for the size value; other URIs are kept in the memory cache only.
                    Uri image = Uri.parse(id);
                    if (image != null) {
                        Bitmap diskBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), image);
                        if (diskBitmap != null) {
                            bitmap = new BitmapDrawable(null, diskBitmap);
                            String filePath = (image.getScheme() == null || "file".equals(image.getScheme()))
                                    ? image.getPath() : null;
                            this.addBitmap(id, bitmap, filePath, IrisUtils.getMimeType(image),
                                    filePath != null ? Long.valueOf(new File(filePath).length()) : null);
                        }
                    }
                } catch (IOException iEx) {
                    AppLogger.logException("ImageCache", iEx.getMessage(), iEx);
                }
            }
            // If Bitmap is still null - Set default
            if (bitmap == null) {
                AppLogger.logDebug("ImageCache", "[ImageLoader]::BitmapURI Image unavailable, loading default image - " + id);
                imageView.setBackgroundResource(android.R.color.transparent);
                imageView.setImageDrawable(defaultImg);
            } else {
                AppLogger.logDebug("ImageCache", "[ImageLoader]::BitmapURI Successfully fetched the image. - " + id);
                imageView.setBackgroundResource(android.R.color.transparent);
                // The cropped copy is only what the view shows. The returned drawable still holds
                // the uncropped bitmap.
                Bitmap roundedBitmap = bitmap.getBitmap();
                imageView.setImageBitmap(IrisUtils.cropToCircle(roundedBitmap));
            }
        }
        return bitmap;
    }

    /**
     * Looks only in memory and then disk, with no MediaStore fallback. An empty id or a miss in
     * both shows defaultImg and returns null.
     */
    public BitmapDrawable displayFromCache(String id, AvatarDrawable defaultImg, ImageView imageView) {
        /*
        Note - This function should be called from the UI thread always.
         */
        BitmapDrawable bitmap = null;
        if (TextUtils.isEmpty(id)) {
            // Set default
            AppLogger.logDebug("ImageCache", "[ImageLoader] Loading the default image since the id is null");
            imageView.setBackgroundResource(android.R.color.transparent);
            imageView.setImageDrawable(defaultImg);
        } else {
            // Memory Cache
            if (this.memoryCache != null) {
                AppLogger.logDebug("ImageCache", "[ImageLoader] Loading from memory cache - " + id);
                bitmap = (BitmapDrawable) this.memoryCache.get(id);
            }

            // Check in the disk LRUCache
            if (bitmap == null) {
                AppLogger.logDebug("ImageCache", "[ImageLoader] No entry in the memory cache for this id. - " + id);
                Bitmap diskBitmap = readDiskBitmap(id);
                if (diskBitmap != null) {
                    AppLogger.logDebug("ImageCache", "[ImageLoader] Found entry in the disk cache. - " + id);
                    bitmap = new BitmapDrawable(null, diskBitmap);
                }
            }

            // If Bitmap is still null - Set default
            if (bitmap == null) {
                AppLogger.logDebug("ImageCache", "[ImageLoader] Image unavailable, loading default image - " + id);
                imageView.setBackgroundResource(android.R.color.transparent);
                imageView.setImageDrawable(defaultImg);
            } else {
                AppLogger.logDebug("ImageCache", "[ImageLoader] Successfully fetched the image. - " + id);
                imageView.setBackgroundResource(android.R.color.transparent);
                Bitmap roundedBitmap = bitmap.getBitmap();
                imageView.setImageBitmap(IrisUtils.cropToCircle(roundedBitmap));
            }
        }
        return bitmap;
    }

    /**
     * Same lookup as displayFromCache. It differs only in the background: borderedBackground when
     * an image is found, and defaultBackground for an empty id or a miss.
     */
    public BitmapDrawable displayBordered(String id, AvatarDrawable defaultImg, ImageView imageView, int borderedBackground, int defaultBackground) {
        BitmapDrawable bitmap = null;
        if (TextUtils.isEmpty(id)) {
            AppLogger.logDebug("ImageCache", "[ImageLoader]::BorderedBitmap Loading the default image since the id is null - " + id);
            imageView.setBackgroundResource(defaultBackground);
            imageView.setImageDrawable(defaultImg);
        } else {
            // Memory Cache
            if (this.memoryCache != null) {
                AppLogger.logDebug("ImageCache", "[ImageLoader]::BorderedBitmap Loading from memory cache - " + id);
                bitmap = (BitmapDrawable) this.memoryCache.get(id);
            }

            // Check in the disk LRUCache
            if (bitmap == null) {
                AppLogger.logDebug("ImageCache", "[ImageLoader]::BorderedBitmap No entry in the memory cache for this id. - " + id);
                Bitmap diskBitmap = readDiskBitmap(id);
                if (diskBitmap != null) {
                    AppLogger.logDebug("ImageCache", "[ImageLoader]::BorderedBitmap Found entry in the disk cache. - " + id);
                    bitmap = new BitmapDrawable(null, diskBitmap);
                }
            }
            if (bitmap == null) {
                AppLogger.logDebug("ImageCache", "[ImageLoader]::BorderedBitmap Image unavailable, loading default image - " + id);
                imageView.setBackgroundResource(defaultBackground);
                imageView.setImageDrawable(defaultImg);
            } else {
                AppLogger.logDebug("ImageCache", "[ImageLoader]::BorderedBitmap Successfully fetched the image. - " + id);
                imageView.setBackgroundResource(borderedBackground);
                Bitmap roundedBitmap = bitmap.getBitmap();
                imageView.setImageBitmap(IrisUtils.cropToCircle(roundedBitmap));
            }
        }
        return bitmap;
    }

    /**
     * Returns null when CacheManager has no record, the record has an empty path, or opening or
     * decoding fails. Failures are logged rather than thrown.
     */
    public Bitmap readDiskBitmap(String id) {
        Bitmap bitmap = null;
        AppLogger.logDebug("ImageCache", "[ImageLoader] Loading the image from Disk cache. - " + id);
        FileMetadata fileInfo = CacheManager.getInstance().getEntry(id);
        if (fileInfo != null) {
            FileInputStream fileInputStream = null;
            try {
                String path = fileInfo.getPath();
                if (!TextUtils.isEmpty(path)) {
                    // A missing file throws FileNotFoundException here, which the catch below
                    // turns into a null result.
                    fileInputStream = new FileInputStream(new File(path));
                    if (fileInputStream != null) {
                        AppLogger.logDebug("ImageCache", "[ImageLoader] Entry found in DiskLruCache");
                        // Integer.MAX_VALUE for both bounds requests no downscaling limit. The
                        // cache itself is passed along to the decoder.
                        bitmap = BitmapDecoder.decodeSampledBitmap(fileInputStream.getFD(), Integer.MAX_VALUE,
                                Integer.MAX_VALUE, this);
                    } else {
                        AppLogger.logDebug("ImageCache", "[ImageLoader] Entry found in DiskLruCache but file missing in FS");
                    }
                }
            } catch (Exception e) {
                AppLogger.logException("ImageCache", "getBitmapFromDiskCache - ", e);
            } finally {
                // The stream is closed whether decoding succeeded or failed.
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException iex) {
                        AppLogger.logException("ImageCache", iex.getMessage(), iex);
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Returns the first live, mutable bitmap that canReuseBitmap accepts, or null. Entries that
     * were garbage-collected or are immutable are dropped during the walk. The chosen bitmap is
     * removed from the set so it is handed out only once.
     */
    protected Bitmap getReusableBitmap(BitmapFactory.Options options) {
        Bitmap bitmap = null;
        // The isEmpty check before taking the lock is only a quick skip. The walk itself runs
        // under the set's lock, as a synchronized set requires for iteration.
        if (this.reusableBitmaps != null && !this.reusableBitmaps.isEmpty()) {
            synchronized (this.reusableBitmaps) {
                Iterator<SoftReference<Bitmap>> iterator = this.reusableBitmaps.iterator();
                while (iterator.hasNext()) {
                    Bitmap item = (Bitmap) ((SoftReference) iterator.next()).get();
                    if (item == null || !item.isMutable()) {
                        iterator.remove();
                    } else if (canReuseBitmap(item, options)) {
                        bitmap = item;
                        iterator.remove();
                        break;
                    }
                }
            }
        }
        return bitmap;
    }

    public void clearCache() {
        if (this.memoryCache != null) {
            // evictAll calls entryRemoved for each entry, so plain bitmaps move into the reuse
            // set. Disk path records are left as they are.
            this.memoryCache.evictAll();
        }
    }

    /**
     * Before API 19, only an exact size match with inSampleSize 1 qualifies. From API 19, the
     * decoded byte count must fit the candidate's allocation. For example, a 1000x800 source with
     * inSampleSize 2 needs 500 * 400 * 4 = 800000 bytes from an ARGB_8888 candidate.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean canReuseBitmap(Bitmap candidate, BitmapFactory.Options targetOptions) {
        boolean z = false;
        if (!IrisUtils.isApi19OrAbove()) {
            // Before KitKat only an exact size match without sampling can be reused
            if (candidate.getWidth() == targetOptions.outWidth && candidate.getHeight() == targetOptions.outHeight && targetOptions.inSampleSize == 1) {
                z = true;
            }
            return z;
        }
        z = true;
        if ((targetOptions.outWidth / targetOptions.inSampleSize) * (targetOptions.outHeight / targetOptions.inSampleSize) * bytesPerPixel(candidate.getConfig()) > candidate.getAllocationByteCount()) {
            z = false;
        }
        return z;
    }

    /**
     * Four bytes for ARGB_8888, two for RGB_565 and ARGB_4444, and one for any other config,
     * including null.
     */
    private static int bytesPerPixel(Bitmap.Config config) {
        int bytes = 1;
        if (config == Bitmap.Config.ARGB_8888) {
            bytes = 4;
        } else if (config == Bitmap.Config.RGB_565 || config == Bitmap.Config.ARGB_4444) {
            bytes = 2;
        }
        return bytes;
    }

    /**
     * The base path is external storage plus "/iris" unless the VCARD_LOC preference overrides it.
     * The name "images", in any letter case, maps to the base directory itself and creates
     * nothing. Any other name gets a subdirectory, which is created first.
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        String cachePath = Environment.getExternalStorageDirectory().toString() + "/iris";
        cachePath = PreferenceUtil.getUserString("VCARD_LOC", cachePath);
        AppLogger.logDebug("ImageCache", "Disk LRU Cache Path Set to : " + cachePath);
        File diskCacheDir;
        if (!uniqueName.equalsIgnoreCase("images")) {
            IrisUtils.createDirectory(cachePath, uniqueName + "/");
            diskCacheDir = new File(cachePath, uniqueName + "/");
        } else {
            diskCacheDir = new File(cachePath);
        }
        return diskCacheDir;
    }

    /**
     * Returns bytes: the allocation size on API 19 and above, which can exceed the pixels in use
     * for a reused bitmap. On API 12 and above it uses getByteCount, and below that row bytes
     * times height.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static int getBitmapSize(BitmapDrawable value) {
        Bitmap bitmap = value.getBitmap();
        return IrisUtils.isApi19OrAbove() ? bitmap.getAllocationByteCount() : IrisUtils
                .isApi12OrAbove() ? bitmap.getByteCount() : bitmap.getRowBytes() * bitmap.getHeight();
    }
}
