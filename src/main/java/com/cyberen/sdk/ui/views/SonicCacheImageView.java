package com.cyberen.sdk.ui.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.cyberen.sdk.ui.internal.cache.CacheCallback;
import com.cyberen.sdk.ui.internal.cache.SonicCache;

import java.io.File;

/**
 * Image view that shows a cached copy of a remote image, registering itself as the cache callback
 * so a finished download can replace the placeholder.
 */
public class SonicCacheImageView extends ImageView implements CacheCallback {
	private static final String TAG = "SonicCacheImageView";
	private final Context mContext;
	private String mURL;
	private int mPlaceholderResourceId;
	
	public SonicCacheImageView(final Context context) {
		super(context);
		mContext = context;
	}
	
	public SonicCacheImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
		mContext = context;
    }

    public SonicCacheImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
		mContext = context;
    }

    /**
     * The primary purpose of this class.
     *
     * @param url url of resource 
     * @param placeholderResourceId resource id of a placeholder to use in the interim while the image downloads
     * @param context The context
     */
    public void configure(final String url, final int placeholderResourceId, final Context context) {
    	Log.i(TAG, "configuring CacheImageview url/path = " + url);

    	//If the artwork on this item is null, we just set it to null. Making indicative this
        //item has no artwork. A missing url may also arrive as the string "null".
    	if(url == null || url.equals("null") || url.length() == 0) {
    		// Clears the image and forgets mURL, so a later call with the previous URL loads it again.
    		mURL = null;
    		setImageBitmap(null);
    	}
        else if(url != null && mURL != null && mURL.equals(url)) {
        	//Same URL as before, nothing to do.
        } else {
    		// mURL must be set before asking the cache, because onFileAvailable ignores any URL
    		// that does not equal it.
    		mURL = url;
    		mPlaceholderResourceId = placeholderResourceId;
    		SonicCache cache = SonicCache.get();
    		// A file that does not exist yet means the download is pending; the placeholder is
    		// shown until onFileAvailable fires.
    		File file = cache.getCacheFile(mURL, this);

            if(file != null && file.exists()) {
            	Drawable d = Drawable.createFromPath(file.getAbsolutePath());
            	if(d != null) {
            		setImageDrawable(d);
            	} else {
            		// A placeholder id of 0 means none, so the view keeps whatever it showed
            		// before.
            		if(mPlaceholderResourceId != 0) {
            			setImageResource(mPlaceholderResourceId);
            		}
            	}
            } else {
            	if(mPlaceholderResourceId != 0) {
        			setImageResource(mPlaceholderResourceId);
        		}
            }
    	}
    }

    /**
     * Fired when an internal download completes.
     *
     * @param url url of the file that is available.
     * @param file local temp file that was downloaded.
     */
    @Override
    public void onFileAvailable(final String url, final File file) {
    	// Callbacks for a URL this view has since been reconfigured away from are dropped, so a
    	// stale download never overwrites the current image.
    	if(url.equals(mURL) == false) {
    		Log.d(TAG, "Sent a notification for an image i don't care about: " + url);
    		return;
    	}
		Drawable d = BitmapDrawable.createFromPath(file.getAbsolutePath());
		if(d != null) {
			setImageDrawable(d);
		} else {
    		if(mPlaceholderResourceId != 0) {
    			setImageResource(mPlaceholderResourceId);
    		}
    	}
    }

    @Override
    public void onFileFailed(String fileName, String url, Exception e) {
    	// Nothing is changed on failure; the placeholder, if any, stays visible.
    	Log.e(TAG, "Failed to download file: " + fileName);
    }
}
