/*
 * Sizes, backgrounds and masks image views from a file path or content URI before and after a
 * bitmap loads. useCustomLoader runs first: it takes the aspect ratio from the params or from the
 * image's header, fits the view into the maxWidth by maxHeight box, and sets a mask drawable,
 * optionally tinted, as the view's background. decodeBitmap reads the image at a reduced sample
 * size and hands it to AttachmentUtils.scaleAndCrop. applyEffects then sizes the view's layout
 * params to the decoded bitmap and returns a copy masked with the same maskId.
 */
package org.belrito.iris.image;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

import com.belrito.android.log.AppLogger;
import org.belrito.iris.attachments.AttachmentUtils;

public class MaskedImageWorker extends ImageWorker {

	private boolean keepAspect = true;
	
	public MaskedImageWorker(Context context, ImageCache imageCache) {
        super(context,imageCache);
    }

	/**
	 * Returns false only when no usable imageRatio is given and the image bounds cannot be read;
	 * every other path returns the true from applyRatioLayout.
	 */
	@Override
	public boolean useCustomLoader(Object data, String fileNamePart, final ImageView imageView, final ContentValues params) {
        boolean retval = false;
        Float ratio = params.getAsFloat("imageRatio");
        // A missing or zero imageRatio is treated as unknown, so the ratio is measured from the
        // image itself.
        if (ratio == null || ratio == 0.0f) {
        	Rect bounds = readImageBounds(data); 
        	if (bounds != null) {       		
                int iw = bounds.width();
                int ih = bounds.height();
        		// The float cast keeps the fraction, so a 640 by 480 image gives 1.333 rather than
        		// 1.
        		ratio = (float)iw / ih;
                retval = applyRatioLayout(imageView, ratio, params);
        	}
        } else {
        	retval = applyRatioLayout(imageView, ratio, params);
        }
        
        return retval;
	}

	/**
	 * Reads only the image header, so no pixel memory is allocated. Returns null for non-String
	 * data, an empty name, or a content URI whose stream failed to open before options was
	 * created.
	 */
	private Rect readImageBounds(Object data) {
		Rect bounds = null;
    	String fileName = null;
		if (data instanceof String) {
			fileName = (String)data;
		}
    	if (!TextUtils.isEmpty(fileName)) {
			BitmapFactory.Options options = null;
			// Strings starting with "content:" are resolved through the ContentResolver; anything
			// else is treated as a file path.
			if (fileName.startsWith("content:")) {
				InputStream input = null;
				try {
					ContentResolver resolver = getContext().getContentResolver();
					input = resolver.openInputStream(Uri.parse(fileName));
					options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(input, null, options);
				} catch (IOException ioe) {
					AppLogger.logException("CustomImageWorker", ioe.getMessage(), ioe);
				} finally {
					if (input != null) {
						try {
							input.close();
						} catch (IOException ioe) {
							AppLogger.logException("CustomImageWorker", ioe.getMessage(), ioe);
						}
					}
				}					
			} else {
				options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(fileName, options);
			}
			
			// Options is still null only when opening the content stream threw, which turns that
			// case into a null result.
			if (options != null) {
				bounds = new Rect(0,0,options.outWidth, options.outHeight);
			}
    	}
    	return bounds;
	}

	/**
	 * Fits the ratio into the maxWidth by maxHeight box, sets the view's RelativeLayout params,
	 * installs the mask as background and always returns true. The maxWidth, maxHeight and maskId
	 * params are unboxed straight to int.
	 */
	private boolean applyRatioLayout(final ImageView imageView, float ratio,
						   		  final ContentValues params) {
		int maximumWidth = params.getAsInteger("maxWidth");
		int maxHeight = params.getAsInteger("maxHeight");
		int maskId = params.getAsInteger("maskId");
		
		int deltaWidth = maximumWidth;
		int deltaHeight = maxHeight;
        // Width-first fit: for maxWidth 400 and ratio 2 the height becomes 200. A zero ratio
        // leaves the box at maxWidth by maxHeight.
        if (ratio != 0) {
           deltaHeight = (int) (deltaWidth / ratio);
        }
        
        // Height overflow switches to a height-first fit: with maxWidth 400, maxHeight 300 and
        // ratio 0.8, the height 500 exceeds 300, so the size becomes 240 by 300.
        if (deltaHeight > maxHeight) {
           deltaWidth = (int) (maxHeight * ratio);
           deltaHeight = maxHeight;
        }
        
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
              deltaWidth, deltaHeight);
        imageView.setLayoutParams(layoutParams);
        
        Drawable imageMask = AttachmentUtils.getMaskDrawable(getContext(), maskId);
        try {
        	Integer bgColor = params.getAsInteger("bgColor");
        	if (bgColor != null) {
	        	// Tinting needs a GradientDrawable. Any other mask type throws here; the exception
	        	// is caught and logged, and the mask is set untinted.
	        	GradientDrawable dr = (GradientDrawable) imageMask; 
	        	dr.setColor(bgColor.intValue());
        	}
        } catch (Exception ex) {
        	AppLogger.logException("CustomImageWorker", ex.getMessage(), ex);
        }
        imageView.setBackground(imageMask);
        return true;
	}

	/**
	 * Decodes in two passes: a bounds-only pass picks inSampleSize from maxWidth and maxHeight,
	 * then a full decode uses it. Returns null for non-String or empty data or when decoding
	 * fails.
	 */
	@Override
	protected Bitmap decodeBitmap(Object data, final ContentValues params) {
    	Bitmap decodedBitmap = null;
    	String fileName = null;
		if (data instanceof String) {
			fileName = (String)data;
		}
    	if (!TextUtils.isEmpty(fileName)) {
			int maximumWidth = params.getAsInteger("maxWidth");
			int maximumHeight = params.getAsInteger("maxHeight");
			int minimumHeight = params.getAsInteger("minHeight");
			if (fileName.startsWith("content:")) {
				
				// First decode with inJustDecodeBounds=true to check dimensions
				InputStream input = null;
				BitmapFactory.Options options = null;
				int inSampleSize = 1;
				ContentResolver resolver = getContext().getContentResolver();
				try {
					input = resolver.openInputStream(Uri.parse(fileName));
					if (input != null) {
						options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeStream(input, null, options);
	
						// Determine how much to scale down the image
						inSampleSize = AttachmentUtils.calculateInSampleSize(options, maximumWidth, maximumHeight);
					}
				} catch (IOException ioe) {
					AppLogger.logException("CustomImageWorker", ioe.getMessage(), ioe);
				} finally {
					if (input != null) {
						try {
							input.close();
						} catch (IOException ioe) {
							AppLogger.logException("CustomImageWorker", ioe.getMessage(), ioe);
						}
					}
				}					
				
				// reopen to read image data
				try {
					// The first pass consumed the stream, so the URI is opened again for the pixel
					// decode.
					input = resolver.openInputStream(Uri.parse(fileName));
					if (input != null) {
						options.inSampleSize = inSampleSize;
						options.inJustDecodeBounds = false;
						decodedBitmap = BitmapFactory.decodeStream(input, null, options);
					}
				} catch (IOException ioe) {
					AppLogger.logException("CustomImageWorker", ioe.getMessage(), ioe);
				} finally {
					if (input != null) {
						try {
							input.close();
						} catch (IOException ioe) {
							AppLogger.logException("CustomImageWorker", ioe.getMessage(), ioe);
						}
					}
				}					
			} else {
				// First decode with inJustDecodeBounds=true to check dimensions
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(fileName, options);
			
				// Determine how much to scale down the image
				options.inSampleSize = AttachmentUtils.calculateInSampleSize(options, maximumWidth, maximumHeight);
				
				options.inJustDecodeBounds = false;
				decodedBitmap = BitmapFactory.decodeFile(fileName, options);
			}
			
			// minHeight is used only here, after sampling, by scaleAndCrop.
			if (decodedBitmap != null) {
				decodedBitmap = AttachmentUtils.scaleAndCrop(decodedBitmap, maximumWidth, maximumHeight, minimumHeight);
			}
    	}
    	return decodedBitmap;
	}

	/**
	 * The layout params object is changed in place to the decoded bitmap's size. The returned
	 * bitmap comes from a BitmapMasker built for maskId.
	 */
	@Override
	public Bitmap applyEffects(Context context, ImageView imageView, BitmapDrawable value, ContentValues params) {
		int maskId = params.getAsInteger("maskId");
		ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
		layoutParams.width = value.getBitmap().getWidth();
		layoutParams.height = value.getBitmap().getHeight();
		BitmapMasker masker = new BitmapMasker(context, maskId);
		Bitmap masked = masker.applyMask(value.getBitmap());
		return masked;
	}
}
