package org.belrito.iris.image;

import android.content.Context;
import android.graphics.Bitmap;

import org.belrito.iris.attachments.AttachmentUtils;

/**
 * Applies the specified mask to a Bitmap object
 */
public class BitmapMasker {
	private Context context;
	private int maskId;

	public BitmapMasker(Context context, int maskId) {
		this.context = context;
		this.maskId = maskId;
	}

	/**
	 * Function that applies mask frame to the specified bitmap.
	 * 
	 * @param bitmap
	 *            Bitmap object to be masked.
	 * @return The masked bitmap.
	 */
	public Bitmap applyMask(Bitmap bitmap) {
		// Delegates to AttachmentUtils with the mask resource id fixed at construction.
		return AttachmentUtils.applyMaskFrame(context, bitmap, maskId);
	}
}
