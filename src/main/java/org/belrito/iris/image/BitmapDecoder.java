package org.belrito.iris.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

import org.belrito.iris.attachments.AttachmentUtils;

public class BitmapDecoder {

	/**
	 * Decodes the file downsampled to about reqWidth x reqHeight, reusing a bitmap from the
	 * cache's pool when one fits. Returns null when the data cannot be decoded.
	 */
	public static Bitmap decodeSampledBitmap(FileDescriptor fileDescriptor, int reqWidth, int reqHeight, ImageCache cache) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// First pass reads only the dimensions, so inSampleSize can be chosen before any pixels
		// are allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
		options.inSampleSize = AttachmentUtils.calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		// Mutable so a pooled bitmap can be decoded into through inBitmap, and so this result can
		// later be reused the same way.
		options.inMutable = true;
		if (cache != null) {
			// With no cache, or no pooled bitmap that fits, the decoder allocates a new bitmap.
			Bitmap reusable = cache.getReusableBitmap(options);
			if (reusable != null) {
				options.inBitmap = reusable;
			}
		}
		return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
	}

	/** Decodes the image at uri (content or file) at full size. */
	public static Bitmap decode(Context context, Uri uri) throws IOException {
		InputStream in = context.getContentResolver().openInputStream(uri);
		if (in == null) {
			throw new IOException("Cannot open " + uri);
		}
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			if (bitmap == null) {
				throw new IOException("Cannot decode " + uri);
			}
			return bitmap;
		} finally {
			in.close();
		}
	}
}
