/*
 * Bitmap helpers for attachment images: choosing a power-of-two decode sample size, decoding a
 * content URI at reduced size, scaling and centre-cropping to bounds, framing an image in a masked
 * border, and writing a resized JPEG to external storage. decodeSampledBitmap relies on
 * calculateInSampleSize, and saveResizedImage relies on scaleAndCrop with a 1920 by 1920 limit.
 * Every method is static and none keeps state.
 */
package org.belrito.iris.attachments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.belrito.android.log.AppLogger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class AttachmentUtils {

    /**
     * Returns the largest power of two that keeps both halved dimensions at or above the request;
     * a 4000 by 3000 image with 1000 by 1000 requested gives 2, since halves 2000 and 1500 pass at
     * 1 but 750 fails at 2.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int resizedWidth, int resizedHeight) {

        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image already within the requested size keeps a sample size of 1.
        if (height > resizedHeight || width > resizedWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= resizedHeight
                    && (halfWidth / inSampleSize) >= resizedWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;

    }

    /**
     * Produces a bitmap 20 pixels larger each way: the image clipped to the mask shape, drawn 10
     * pixels in from each edge over the mask stretched to the full size, which shows as a border.
     */
    public static Bitmap applyMaskFrame(Context context, Bitmap imageBitmap, int maskResId) {
        int w = imageBitmap.getWidth();
        int h = imageBitmap.getHeight();


        int width = imageBitmap.getWidth() + 10 + 10;
        int height = imageBitmap.getHeight() + 10 + 10;

        Drawable dOut = getMaskDrawable(context, maskResId);
        // Two drawables are fetched so each can carry its own bounds: one sized to the image, one
        // to the framed output.
        Drawable maskDrawable = getMaskDrawable(context, maskResId);

        Bitmap bmOut = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Paint paint = new Paint();
        // SRC_IN keeps image pixels only where the mask has already drawn, so the image takes the
        // mask's shape.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        Canvas outc = new Canvas(bmOut);
        maskDrawable.setBounds(0, 0, w, h);
        maskDrawable.draw(outc); //draw to Canvas
        outc.drawBitmap(imageBitmap, 0f, 0f, paint);


        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        dOut.setBounds(0, 0, width, height);
        dOut.draw(canvas); //draw to Canvas



        canvas.drawBitmap(bmOut, 10.0f, 10.0f, new Paint());

        return bitmap;
    }

    /**
     * Uses Context.getDrawable from Lollipop and the older Resources call below it; a null result
     * becomes an IllegalArgumentException.
     */
    public static Drawable getMaskDrawable(Context context, int maskResId) {
        Drawable maskDrawable = null;
        // Get the mask drawable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            maskDrawable = context.getDrawable(maskResId);
        } else {
            maskDrawable = context.getResources().getDrawable(maskResId);
        }

        if (maskDrawable == null) {
            throw new IllegalArgumentException("maskId is invalid");
        }

        return maskDrawable;
    }

    /**
     * Scales so the width equals maxWidth, or to a maxHeight square, raises the height to
     * minHeight if needed, then centre-crops any excess; the input bitmap is recycled when a new
     * one is made.
     */
    public static Bitmap scaleAndCrop(Bitmap bitmap, int maxWidth, int maxHeight, int minHeight) {

        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();

        float aspectRatio = bitmapWidth / bitmapHeight;

        float actualWidth = 0;
        float actualHeight = 0;

        if (aspectRatio > 1.0f) {

            // If landscape don't allow image to cross the max width
            actualWidth = maxWidth;
            actualHeight = actualWidth / aspectRatio;
        } else if (aspectRatio < 1.0f) {
            // Portrait width is also fixed at maxWidth, so the height exceeds it and is cropped
            // below; 1000 by 2000 with 1920 limits scales to 1920 by 3840, then drops 960 rows
            // from the top to give 1920 by 1920.
            actualWidth = maxWidth;
            actualHeight = actualWidth / aspectRatio;
        } else {
            actualHeight = maxHeight;
            actualWidth = actualHeight;
        }

        // A negative minHeight, as saveResizedImage passes, never triggers this.
        if (actualHeight < minHeight) {
            actualHeight = minHeight;

            if (aspectRatio < 0) {
                actualWidth = actualHeight / aspectRatio;
            } else {
                actualWidth = actualHeight * aspectRatio;
            }
        }

        Bitmap scaledImage = null;

        // Resize to actual width and height of the image
        while (scaledImage == null) {
            // On OutOfMemoryError the target shrinks by 20% and is retried; if either side reaches
            // 0 the loop stops with scaledImage still null.
            try {
                scaledImage = Bitmap.createScaledBitmap(bitmap, (int) actualWidth, (int) actualHeight, false);
                if (scaledImage != bitmap) {
                    bitmap.recycle();
                }
            } catch (OutOfMemoryError e) {
                actualWidth = (int) (actualWidth * 0.8);
                actualHeight = (int) (actualHeight * 0.8);
                if (actualWidth == 0 || actualHeight == 0) {
                    break;
                }
            }
        }

        float cropOffsetX = 0;
        float cropOffsetY = 0;

        // The crop compares the possibly shrunk size, so after memory retries less cropping, or
        // none, may happen.
        if (actualWidth > maxWidth) {
            cropOffsetX = (actualWidth - maxWidth) / 2;
            actualWidth = maxWidth;
        }

        if (actualHeight > maxHeight) {
            cropOffsetY = (actualHeight - maxHeight) / 2;
            actualHeight = maxHeight;
        }

        // Crops the centre region and recycles the uncropped scaled bitmap.
        if (cropOffsetX != 0 || cropOffsetY != 0) {
            Bitmap croppedBitmap = Bitmap.createBitmap(scaledImage, (int) cropOffsetX, (int) cropOffsetY, (int) actualWidth, (int) actualHeight, null, false);
            scaledImage.recycle();
            scaledImage = croppedBitmap;
        }
        return scaledImage;
    }

    /**
     * Two passes over the same descriptor: the first reads only the dimensions, the second decodes
     * with the computed sample size; any failure returns null.
     */
    public static Bitmap decodeSampledBitmap(Context context, Uri selectedImage, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;

        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();

            ParcelFileDescriptor parcelFileDescriptor =
                    context.getContentResolver().openFileDescriptor(selectedImage, "r");


            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;

            bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
            parcelFileDescriptor.close();
        } catch (Exception e) {
            AppLogger.logException("AttachmentUtils", e.getMessage(), e);
            bitmap = null;
        }

        return bitmap;
    }

    public static Uri saveResizedImage(Bitmap preview, String fileName) {

        Uri fileUri = null;
        // A minHeight of -1 turns off the minimum height; scaleAndCrop may recycle the preview
        // bitmap passed in.
        Bitmap resizedImage = AttachmentUtils.scaleAndCrop(preview, 1920, 1920, -1);

        if (resizedImage!=null){
            String path = Environment.getExternalStorageDirectory().toString();

            File file = new File(path, fileName);
            OutputStream fOut = null;

            try {
                fOut = new FileOutputStream(file);

                if (fOut != null) {
                    // Written as quality 100 JPEG at the external storage root under the given
                    // name; the returned file URI stays null if writing fails.
                    resizedImage.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                    fOut.flush();
                    fOut.close();

                    fileUri = Uri.fromFile(file);
                }
                // Recycled once written, so the caller gets only the URI back.
                resizedImage.recycle();
            } catch (Exception e) {
                AppLogger.logException("AttachmentUtils", e.getMessage(), e);
            }

        } else {
            AppLogger.logDebug("AttachmentUtils", "Resize Bitmap is null, Cannot resize image");
        }

        return fileUri;
    }

}
