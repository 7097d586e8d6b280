/*
 * Launches the camera or gallery to get a picture and crops a picture to its centred square JPEG
 * through the inner CropActivity. A caller builds an ImageCropper with a source Uri, sets the
 * output, calls build() and then start(); start passes both Uris to CropActivity in one intent.
 * CropActivity decodes and crops on a worker thread, then posts setResult and finish back to the
 * UI thread. getResultUri and getResultError read the extras CropActivity puts on the result
 * intent.
 */
package org.belrito.iris.crop;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;

import com.belrito.android.log.AppLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.MediaPaths;

/**
 * Picks a picture (camera: request 1200, gallery: request 9162) and crops one to a centred square
 * (request 6709). The crop result is RESULT_OK with the output Uri, or 404 with the error.
 */
public class ImageCropper {

    private static final String TAG = "ImageCropper";
    private static final int REQUEST_CAMERA = 1200;
    private static final int REQUEST_GALLERY = 9162;
    private static final int REQUEST_CROP = 6709;
    private static final int RESULT_ERROR = 404;
    private static final String EXTRA_ERROR = "error";
    /** Longest side the source is decoded at before cropping. */
    private static final int MAX_SIZE = 1024;

    private final Uri source;
    private Uri output;
    /**
     * Stays null until build() runs; start() dereferences it, so build() must come first.
     */
    private Intent cropIntent;

    public ImageCropper(Uri source) {
        this.source = source;
    }

    /**
     * Must be called before build(), which copies the output Uri into the intent.
     */
    public ImageCropper setOutput(Uri output) {
        this.output = output;
        return this;
    }

    public ImageCropper build() {
        cropIntent = new Intent().setData(source).putExtra(MediaStore.EXTRA_OUTPUT, output);
        return this;
    }

    public void start(Activity activity) {
        // An explicit class makes the intent reach CropActivity in this app.
        cropIntent.setClass(activity, CropActivity.class);
        activity.startActivityForResult(cropIntent, REQUEST_CROP);
    }

    /**
     * The fixed file the camera writes its picture to.
     */
    public static String getCameraPath() {
        // One fixed file in the cache dir, so each capture overwrites the previous one.
        return new File(IrisUtils.getContext().getCacheDir(), "camera.jpg").getAbsolutePath();
    }

    public static void openCamera(Activity activity) {
        activity.startActivityForResult(cameraIntent(activity), REQUEST_CAMERA);
    }

    public static void openCamera(Fragment fragment) {
        fragment.startActivityForResult(cameraIntent(fragment.getContext()), REQUEST_CAMERA);
    }

    public static void openGallery(Activity activity) {
        activity.startActivityForResult(galleryIntent(), REQUEST_GALLERY);
    }

    public static void openGallery(Fragment fragment) {
        fragment.startActivityForResult(galleryIntent(), REQUEST_GALLERY);
    }

    public static Uri getResultUri(Intent result) {
        return result.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }

    public static Throwable getResultError(Intent result) {
        return (Throwable) result.getSerializableExtra(EXTRA_ERROR);
    }

    private static Intent cameraIntent(Context context) {
        // Wraps the cache file in a content Uri from FileProvider, since the camera app runs in
        // another process.
        Uri uri = FileProvider.getUriForFile(context, MediaPaths.getFilesAuthority(context), new File(getCameraPath()));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The grant reaches the camera app through the clip data.
        intent.setClipData(ClipData.newRawUri("", uri));
        // Write lets the camera app store the picture; read is granted alongside it.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    private static Intent galleryIntent() {
        return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
    }

    /**
     * Crops the source to its centred square off the main thread, writes it as JPEG to the output
     * and finishes with the result.
     */
    public static class CropActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Source and output arrive in the extras that build() set.
            final Uri sourceUri = getIntent().getData();
            final Uri outputUri = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // Decoding and compressing run on this worker thread to keep the main thread free.
            new Thread("ImageCropper") {
                @Override
                public void run() {
                    Intent result = new Intent();
                    int resultCode;
                    try {
                        crop(sourceUri, outputUri);
                        result.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
                        resultCode = RESULT_OK;
                    } catch (IOException | RuntimeException e) {
                        AppLogger.logException(TAG, e.getMessage(), e);
                        result.putExtra(EXTRA_ERROR, e);
                        resultCode = RESULT_ERROR;
                    }
                    final int code = resultCode;
                    final Intent data = result;
                    // setResult and finish are posted to the UI thread rather than called from the
                    // worker.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setResult(code, data);
                            finish();
                        }
                    });
                }
            }.start();
        }

        private void crop(Uri sourceUri, Uri outputUri) throws IOException {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds no pixels load; the call returns null but fills outWidth and
            // outHeight.
            decode(sourceUri, options);
            int sample = 1;
            // Doubles the sample while halving again would still leave the longest side at or
            // above MAX_SIZE. For 4000x3000: 4000/2 = 2000 ≥ 1024 gives sample 2, then 4000/4 =
            // 1000 < 1024 stops, so decoding gives about 2000x1500. An 800px image keeps sample 1.
            while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= MAX_SIZE) {
                sample *= 2;
            }
            // Fresh Options so inJustDecodeBounds is false again for the real decode.
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap = decode(sourceUri, options);
            if (bitmap == null) {
                throw new IOException("Cannot decode " + sourceUri);
            }
            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            // Offsets centre the square: for 2000x1500, side 1500 starts at x = 250, y = 0.
            Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
                    (bitmap.getHeight() - side) / 2, side, side);
            OutputStream out = getContentResolver().openOutputStream(outputUri);
            if (out == null) {
                throw new IOException("Cannot write " + outputUri);
            }
            try {
                // JPEG at quality 90; the stream is closed in finally even if compress throws.
                square.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        }

        private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
            InputStream in = getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("Cannot open " + uri);
            }
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        }
    }
}
