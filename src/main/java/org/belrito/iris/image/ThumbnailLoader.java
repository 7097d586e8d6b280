package org.belrito.iris.image;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belrito.android.log.AppLogger;
import org.belrito.iris.attachments.AttachmentDownloadManager;
import org.belrito.iris.attachments.AttachmentUtils;

/**
 * Class that extends the {@link ImageWorker} class and adds functionality for setting the thumbnail
 * dimensions and applying effects (e.g. bitmap mask).
 */
public class ThumbnailLoader extends ImageWorker {
	private boolean fitWithinBounds = true;

    public ThumbnailLoader(Context context, ImageCache imageCache) {
        super(context, imageCache);
    }

    @Override
    public boolean useCustomLoader(Object data, String key,
            ImageView imageView, ContentValues contentValue) {
        // contentValue must not be null. A missing or zero ratio falls back to the bounds recorded
        // by the download manager.
        Float imageRatio = contentValue
                .getAsFloat("imageRatio");

        if (imageRatio != null && imageRatio != 0) {
            return setThumbnailLayout(imageView, imageRatio, contentValue);
        }

        Rect rect = AttachmentDownloadManager.getInstance().decodeImageBounds(data);
        if (rect != null) {
            int width = rect.width();
            int height = rect.height();
            // Float division, e.g. 400 x 300 gives a ratio of about 1.33.
            float ratio = (float) width / height;
            return setThumbnailLayout(imageView, ratio, contentValue);
        }
        return false;
    }

	/**
	 * Method that sets the appropriate layout for the image thumbnail.
	 * 
	 * @param imageView
	 *            The imageView object that shows the image thumbnail.
	 * @param ratio
	 *            The width/height ratio
	 */
	private boolean setThumbnailLayout(ImageView imageView, float ratio,
			ContentValues contentValues) {
		// getAsInteger returns null for a missing key, and unboxing it throws. So maxWidth,
		// maxHeight, minHeight and maskId are all required.
		int maxWidth = contentValues
				.getAsInteger("maxWidth");
		int maxHeight = contentValues
				.getAsInteger("maxHeight");
		int minHeight = contentValues
				.getAsInteger("minHeight");
		int maskId = contentValues
				.getAsInteger("maskId");

		int scaleWidth = maxWidth;
		int scaleHeight = maxHeight;

		// Fill-width mode, e.g. maxWidth 300 and ratio 0.5 give height 600. With maxHeight 400
		// that becomes 200 x 400, keeping the ratio.
		if (!fitWithinBounds) {
			// Width is set to maxWidth - scale height based on
			// ratio
			if (ratio != 0) {
				scaleHeight = (int) (maxWidth / ratio);
			}
			// If height is larger than calculated heigh, use scaled width and
			// max height to display the photo
			if (scaleHeight > maxHeight) {
				scaleWidth = (int) (maxHeight * ratio);
				scaleHeight = maxHeight;
			}
		}

		// Width stays maxWidth and height is clamped to minHeight..maxHeight. E.g. maxWidth 300,
		// ratio 2 gives 150, which becomes 200 if minHeight is 200.
		if (fitWithinBounds && ratio != 0) {
			// Scale the thumbnail within scale width/height and minimum height
			scaleHeight = (int) (maxWidth / ratio);

			if (scaleHeight < minHeight) {
				// Bitmap height is smaller than minheight, use minimum height
				scaleWidth = maxWidth;
				scaleHeight = minHeight;
			} else if (scaleHeight > maxHeight) {
				// Bitmap height is larger than max height, use maximum height
				scaleWidth = maxWidth;
				scaleHeight = maxHeight;
			}
		}

		imageView.setLayoutParams(new RelativeLayout.LayoutParams(scaleWidth, scaleHeight));

		// Set the appropriate mask for the thumbnail
		Drawable backgroundMask = AttachmentUtils.getMaskDrawable(getContext(), maskId);
		try {
			Integer bgColor = contentValues
					.getAsInteger("bgColor");
			if (bgColor != null) {
				// If the mask is not a GradientDrawable the cast fails. The failure is logged and
				// the mask is used uncoloured.
				GradientDrawable bgShape = (GradientDrawable) backgroundMask;
				bgShape.setColor(bgColor);
			}
		} catch (Exception e) {
            AppLogger.logException("ThumbnailImageWorker", e.getMessage(), e);
		}

		imageView.setBackground(backgroundMask);
		
		return true;
	}

	@Override
	protected Bitmap decodeBitmap(Object data, ContentValues contentValues) {
		try {
			// Data must be a Base64 String. Any failure here is logged and returns null, so the
			// task sets no image.
			byte[] bitmapArray = Base64.decode((String) data, Base64.DEFAULT);

			if (bitmapArray != null) {
				int maxWidth = contentValues
						.getAsInteger("maxWidth");
				int maxHeight = contentValues
						.getAsInteger("maxHeight");
				int minHeight = contentValues
						.getAsInteger("minHeight");

				// Decode the byte array bitmap object
				Bitmap bmp = BitmapFactory.decodeByteArray(bitmapArray, 0,
						bitmapArray.length, null);

				Bitmap bitmap = AttachmentUtils.scaleAndCrop(bmp, maxWidth,
						maxHeight, minHeight);
				
				// scaleAndCrop returns the source itself when no scaling is needed, so only a
				// separate source is recycled.
				if (bitmap != bmp) {
					bmp.recycle();
				}
				return bitmap;
			}
		} catch (Exception e) {
            AppLogger.logException("ThumbnailImageWorker", e.getMessage(), e);
		}
		return null;
	}

	@Override
	public Bitmap applyEffects(Context context, ImageView imageView,
			BitmapDrawable value, ContentValues contentValues) {
		// The bitmap mask option
		int maskId = contentValues
				.getAsInteger("maskId");

		// Apply the necessary masks to the bitmap
		return new BitmapMasker(context, maskId).applyMask(value
				.getBitmap());
	}
}
