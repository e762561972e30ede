package com.cyberen.sdk.ui.internal.util;

import android.util.Log;

import com.cyberen.sdk.core.objects.SonicContent;
import com.cyberen.sdk.ui.internal.constants.ContentTypes;

/**
 * Provides utilities related to content
 * 
 */
public class ContentUtil {
	
	/**
	 * debug tag
	 */
	private static final String TAG = "ContentUtil";

	/**
	 * Gets the name of the field holding the content URI, based on the type
	 * of the content provided
	 * 
	 * @param sonicContent
	 * @return the field name
	 */
	public static String getUriFieldName(SonicContent sonicContent){
		// URL_AUTO_ENGAGE_CONTENT falls through to "url" here, while SonicCache.downloadMultiple
		// reads "contentUrl" for it. A null type alias throws on the first equals.
		Log.d(TAG,"getUriFieldName()  "+"content.getTypeAlias() ="+sonicContent.getTypeAlias());
		String urlAttribute = "url";
		if (sonicContent.getTypeAlias().equals(ContentTypes.URL_CONTENT)){
			urlAttribute = "contentUrl";
		} else if (sonicContent.getTypeAlias().equals(ContentTypes.VIDEO_AUTO_ENGAGE_CONTENT)){
			urlAttribute = "video";
		} else if (sonicContent.getTypeAlias().equals(ContentTypes.VIDEO_CONTENT)){
			urlAttribute = "video";
		}
		
		return urlAttribute;
	}
	
}
