/*
 * Shared base for the attachment transfer managers. It holds the app context, in-memory
 * per-attachment progress maps for uploads and downloads, and file and image helpers.
 * updateUploadProgress and updateDownloadProgress create a task the first time an id is reported,
 * store non-negative percentages, and drop the task on a negative value. Both broadcast
 * "download_upload_progress" with the id each time so screens can re-read the state. The remaining
 * helpers check whether a stored file is still reachable, build small base64 PNG thumbnails, read
 * attachment records from the database, and lazily create two image caches.
 */
package org.belrito.iris.attachments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;

import com.belrito.android.log.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.AttachmentBean;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.image.ImageCache;
import org.belrito.iris.util.IrisUtils;

public abstract class AttachmentManager {

    protected final Context context;

    /**
     * Both maps are keyed by attachment id and created on first access. Hashtable synchronizes
     * each single call, since the maps are reached from the polling threads as well as the main
     * thread.
     */
    private Hashtable<String, AttachmentTask> uploadTasks;
    private Hashtable<String, AttachmentTask> downloadTasks;
    public static final String attachmentIcon;
    private ImageCache attachmentCache;
    private ImageCache thumbnailCache;

    static {
        // Built once at class load from a single code point; Character.toChars yields two chars
        // when the code point lies above the basic plane.
        attachmentIcon = new String(Character.toChars(0x1F4F7));

    }

    public Context getContext() {
        return context;
    }

    public AttachmentManager(Context context) {
        this.context = context;
    }

    /**
     * Returns null when no upload for this id is being tracked.
     */
    public AttachmentTask getUploadTask(String attachmentId) {
        if (uploadTasks == null) {
            uploadTasks = new Hashtable<String, AttachmentTask>();
        }
        AttachmentTask task = uploadTasks.get(attachmentId);
        return task;
    }

    /**
     * Returns null when no download is tracked, which is the case once it completed or failed.
     */
    public AttachmentTask getDownloadTask(String attachmentId) {
        if (downloadTasks == null) {
            downloadTasks = new Hashtable<String, AttachmentTask>();
        }
        AttachmentTask task = downloadTasks.get(attachmentId);
        return task;
    }

    protected final void updateUploadProgress(String attachmentId, int progress) {
        if (!TextUtils.isEmpty(attachmentId)) {

            if (uploadTasks == null) {
                uploadTasks = new Hashtable<String, AttachmentTask>();
            }

            AttachmentTask task = uploadTasks.get(attachmentId);
            if (task == null) {
                task = new AttachmentTask(attachmentId, false);
                uploadTasks.put(attachmentId, task);
            }

            // A negative progress, used as -1 by the download manager, ends tracking by removing
            // the task. The broadcast below still fires, so the UI learns the transfer ended.
            if (progress >= 0) {
                task.setProgress(progress);
            } else {
                uploadTasks.remove(attachmentId);
            }

            // Broadcast to UI
            Intent intent = new Intent("download_upload_progress");
            intent.putExtra("attachmentId", attachmentId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

    }

    protected final void updateDownloadProgress(String attachmentId, int progress) {
        if (!TextUtils.isEmpty(attachmentId)) {

            if (downloadTasks == null) {
                downloadTasks = new Hashtable<String, AttachmentTask>();
            }

            AttachmentTask task = downloadTasks.get(attachmentId);
            if (task == null) {
                task = new AttachmentTask(attachmentId, true);
                downloadTasks.put(attachmentId, task);
            }
            // Same rule as for uploads: 0 to 100 is stored, and any negative value removes the
            // task.
            if (progress >= 0) {
                task.setProgress(progress);
            } else {
                downloadTasks.remove(attachmentId);
            }

            // Broadcast to UI
            Intent intent = new Intent("download_upload_progress");
            intent.putExtra("attachmentId", attachmentId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        }
    }


    public boolean isFileAvailable(AttachmentBean attachmentBean) {
        try {
            String strUri = attachmentBean.getFileLocation();
            if (strUri != null) {
                if (strUri.startsWith("content://")) {
                    Uri uri = Uri.parse(strUri);
                    InputStream in = context.getContentResolver().openInputStream(uri);
                    in.close();
                    return true;
                } else {

                    strUri = IrisUtils.decodeFileLocation(strUri);
                    File file = new File(strUri);
                    return file.exists();
                }
            }

        } catch (Exception e) {
            AppLogger.logException(AttachmentManager.class.getSimpleName(), e.getMessage(), e);
        }

        return false;

    }


    /**
     * Holds thumbnail size and base64 data. The aspect ratio is width over height, e.g. 128 by 64
     * gives 2.0.
     */
    public static class Thumbnail {
        private float aspectRatio;
        private int width;
        private int height;
        private String base64Data;

        public Thumbnail(int width, int height, String base64ImageEncoded) {
            setSize(width, height);
            this.base64Data = base64ImageEncoded;

        }

        public void setSize(int width, int height) {
            this.width = width;
            this.height = height;
            // A zero or negative height leaves the ratio unchanged instead of dividing by zero; a
            // new thumbnail then keeps 0.
            if (height > 0) {
                this.aspectRatio = (float) width / (float) height;
            }

        }

        public float getAspectRatio() {
            return aspectRatio;
        }

        public String getBase64Data() {
            return base64Data;
        }
    }

    /**
     * Shrinks the image until its base64 PNG is under 32000 bytes, then returns its size and data.
     * Null is returned if no bitmap could be loaded or an exception occurred.
     */
    public Thumbnail createThumbnail(Uri fileUri) {

        try {

            AppLogger.logDebug(AttachmentManager.class.getSimpleName(),
                    "Starting generating thumbnail");

            final int maxSizeInBytes = 32000;
            Bitmap bitmap = null;
            int maxSide = 128;

            try {
                bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), fileUri);

            } catch (OutOfMemoryError e) {

                AppLogger.logException(AttachmentManager.class.getSimpleName(), e.getMessage(), e);

                // Unable to decode the bitmap so will decode the sample bitmap
                bitmap = AttachmentUtils.decodeSampledBitmap(context, fileUri, maxSide, maxSide);
            }

            if (bitmap != null) {

                Bitmap bThumbnail = null;
                int height = bitmap.getHeight();
                int width = bitmap.getWidth();
                AppLogger.logDebug(AttachmentManager.class.getSimpleName(), "[Max size::" + maxSide
                        + "[Thumbnail Max Size in bytes::" + maxSizeInBytes + "],[Original Height::"
                        + height + "],[Original Width::" + width);

                // Continue to scale since we do not have a thumbnail that meets our requirements
                while (true) {

                    // The longest side is cut to maxSide and the other side scaled by the same
                    // ratio. For example, 1000 by 500 gives ratio 2 and a result of 128 by 64.
                    // width and height keep these scaled values for the next pass, and each pass
                    // extracts from the original bitmap.
                    int longest = (width > height) ? width : height;
                    if (longest > maxSide) {
                        if (longest == width) {
                            float ratio = (float) longest / (float) height;
                            width = maxSide;
                            height = (int) (width / ratio);
                        } else {
                            float ratio = (float) longest / (float) width;
                            height = maxSide;
                            width = (int) (height / ratio);
                        }

                        AppLogger.logDebug(AttachmentManager.class.getSimpleName(),
                                "[Max size::" + maxSide
                                        + "[Longest::" + longest
                                        + "],[Height::" + height
                                        + "],[Width::" + width);

                        bThumbnail = ThumbnailUtils.extractThumbnail(bitmap, width, height);
                    } else {
                        bThumbnail = bitmap;
                    }

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bThumbnail.compress(Bitmap.CompressFormat.PNG, 90, baos);
                    byte[] bytes = baos.toByteArray();
                    AppLogger.logDebug(AttachmentManager.class.getSimpleName(),
                            "Before encoding Thumbnail size " + bytes.length);
                    String imageEncoded = Base64.encodeToString(bytes, Base64.NO_WRAP);
                    AppLogger.logDebug(AttachmentManager.class.getSimpleName(),
                            "Thumbnail size:" + imageEncoded.getBytes().length);
                    AppLogger.logDebug(AttachmentManager.class.getSimpleName(),
                            "-----------------------------------");

                    if (imageEncoded != null) {

                        // Check if we meet that requirements before we break
                        if (imageEncoded.getBytes().length < maxSizeInBytes) {
                            bitmap.recycle();
                            baos.close();
                            bThumbnail.recycle();
                            return new Thumbnail(width, height, imageEncoded);
                        }

                        bThumbnail.recycle();
                        baos.close();
                        // adjust the max side for the next loop
                        maxSide *= 0.8;
                    }
                }

            } else {
                AppLogger.logDebug(AttachmentManager.class.getSimpleName(), "bitmap is null " + fileUri.getPath());
            }
        } catch (Exception e) {
            AppLogger.logException(AttachmentManager.class.getSimpleName(), e.getMessage(), e);

        }
        return null;
    }

    /**
     * Gets the attachment of the given message from the DB.
     *
     * @param msgId
     * @return
     */
    public AttachmentBean getAttachmentByMessageId(final String msgId) {
        DatabaseManager databaseManager = ((IrisApp) context.getApplicationContext())
                .getDatabaseManager();
        if (databaseManager != null) {
            return databaseManager.getAttachmentByMessageId(msgId);
        }
        return null;
    }

    public AttachmentBean getAttachmentById(String attachmentId) {
        DatabaseManager databaseManager = ((IrisApp) context.getApplicationContext())
                .getDatabaseManager();
        if (databaseManager != null) {
            return databaseManager.getAttachment(attachmentId);
        }
        return null;
    }

    /**
     * Built on first call with memory share 0.2 under the name "attachments". The thumbnail cache
     * below uses its own name, so the two hold separate entries.
     */
    public ImageCache getAttachmentCache() {
        if (attachmentCache == null) {
            ImageCache.CacheParams cacheParams = new ImageCache.CacheParams(context, "attachments");
            cacheParams.setMemCacheSizePercent(0.2f);
            attachmentCache = new ImageCache(cacheParams);

        }
        return attachmentCache;
    }

    public ImageCache getThumbnailCache() {
        if (thumbnailCache == null) {
            ImageCache.CacheParams cacheParams = new ImageCache.CacheParams(context,
                    "attachments_thumbnail");
            cacheParams.setMemCacheSizePercent(0.2f);
            thumbnailCache = new ImageCache(cacheParams);

        }
        return thumbnailCache;
    }

    /**
     * Records store a state's ordinal, as the download manager does, so reordering or inserting
     * constants changes the meaning of saved values.
     */
    public enum TransferState {
        STATE_UPLOAD_INPROGRESS, STATE_DOWNLOAD_INPROGRESS, STATE_UPLOAD_ERROR, STATE_DOWNLOAD_ERROR, STATE_UPLOAD_COMPLETED, STATE_DOWNLOAD_COMPLETED;
    }

    /**
     * Reads only the image dimensions; inJustDecodeBounds fills outWidth and outHeight without
     * allocating pixels. The cast sits inside the try, so non-String data or invalid base64 is
     * logged and returns null.
     */
    public Rect decodeImageBounds(Object data) {

        byte[] imageAsBytes=null;
        try {
            imageAsBytes = Base64.decode((String) data, 0);
        }catch (Exception e){
            AppLogger.logException("AttachmentManager",e.getMessage(),e);
        }
        if (imageAsBytes != null) {
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length, option);
            Rect bound = new Rect(0, 0, option.outWidth, option.outHeight);
            return bound;
        }
        return null;

    }


}
