package com.cyberen.sdk.ui.internal.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

/**
 * Simple image processor which loads images from path with scaling to ensure
 * they fit within memory constraints
 * 
 */
public class ImageFactory {
	
	/**
	 * debug tag
	 */
	private static final String TAG = "ImageFactory";

	/**
	 * Max width or height in pixels of images which we load into memory
	 */
	private static final int IMAGE_MAX_SIZE = 720;

	/**
	 * Creates a bitmap from the file path provided with the default image
	 * sizing. The file path provided is the full path to a file on the device
	 * 
	 * @param url
	 * @return the decoded bitmap, or null on failure
	 */
	public static Bitmap createFromPath(String url) {
		Bitmap b = null;
		try
		{
	        //Decode image size
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        // Bounds-only pass: decodeFile returns no pixels but fills outWidth and outHeight, so
	        // the scale is chosen before any memory is spent on the image.
	        o.inJustDecodeBounds = true;
	        BitmapFactory.decodeFile(url, o);
	        
	        int scale = 1;
	        if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
	            // Rounds log2 of the overshoot to the nearest power of two, so the result can
	            // exceed the limit: a 3000px side gives 720/3000 = 0.24, log ratio 2.06, scale 4,
	            // about 750px.
	            scale = (int)Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / 
	               (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
	        }

	        //Decode with inSampleSize
	        o.inJustDecodeBounds = false;
	        o.inSampleSize = scale;
	        b = BitmapFactory.decodeFile(url, o);
	        
		}catch (Exception e) {
			// Failures are only printed; callers get null.
			e.printStackTrace();
		}
	    
	    return b;
	}
	
	/**
	 * Creates a bitmap from the file path provided with the custom max
	 * image size. The file path provided is the full path to a file on 
	 * the device
	 * 
	 * @param url
	 * @param maxSize
	 * @return the decoded bitmap, or null on failure
	 */
	public static Bitmap createCustomSizeFromPath(String url,int maxSize) {
		Bitmap b = null;
		try
		{
			Log.i(TAG,"max size=" + maxSize);
	        //Decode image size
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        o.inJustDecodeBounds = true;
	        BitmapFactory.decodeFile(url, o);
	        
	        int scale = 1;
	        if (o.outHeight > maxSize || o.outWidth > maxSize) {
	            // Same power-of-two rounding as createFromPath, measured against maxSize.
	            scale = (int)Math.pow(2, (int) Math.round(Math.log(maxSize / 
	               (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
	        }

	        //Decode with inSampleSize
	        o.inJustDecodeBounds = false;
	        o.inSampleSize = scale;
	        b = BitmapFactory.decodeFile(url, o);
	        
		}catch (Exception e) {
			e.printStackTrace();
		}
	    
	    return b;
	}

}
