/*
 * Collects string constants used across the app: social service ids and the service groups built
 * from them, base and page URLs, relative service paths, a request format string and advertising
 * source ids. Fields of an interface are implicitly public, static and final, so the explicit
 * modifiers change nothing.
 */
package com.zalralor.constants;

@SuppressWarnings ("javadoc")
public interface Providers
{
	//===========================================
	// SOCIAL SERVICE ID
	//===========================================
	public final static String				FACEBOOK					= "facebook";
	public final static String				TWITTER						= "twitter";
	public final static String				FOURSQUARE					= "foursquare";
	public final static String				WEIBO						= "weibo";
	public final static String				RENREN						= "renren";
	// Twitter and Weibo appear only for sharing, Foursquare only for check-ins, and Facebook and
	// Renren in both lists; final fixes the array reference, not its elements.
	public final static String[]			SHARE_SERVICES				= {	FACEBOOK, TWITTER, WEIBO, RENREN};
	public final static String[]			CHECKIN_SERVICES			= {	FACEBOOK, FOURSQUARE, RENREN};
	
	public final static String				AMAZON_AWS					= "https://s3.amazonaws.com";
	
	//===========================================
	// OTHERS
	//===========================================
	public final static String				ITUNES						= "itunes";
	// Uses the itms scheme rather than http.
	public final static String				ITUNES_URL					= "itms://itunes.apple.com";
	
	//===========================================
	// API URLS
	//===========================================
	public final static String				TWITTER_URL					= "http://www.twitter.com";
	public final static String				FOURSQUARE_URL				= "https://foursquare.com";
	// Takes two %s arguments for String.format, the video id first and the token second.
	public final static String				BC_SERVICE					= "http://api.brightcove.com/services/library?command=find_video_by_id&video_id=%s&video_fields=renditions,length,name,flvurl&media_delivery=http&token=%s";
	public final static String				USTREAM_PROTOCOL 			= "http://www.ustream.tv/mobile/view";

	//===========================================
	// SERVLETS
	//===========================================
	public final static String				FOURSQUARE_SESSION_URL		= "/services/foursquareconnect";

	// Session paths are relative and begin with "/", so they are meant to be joined to a host.
	public final static String				FB_SESSION_URL				= "/services/fbandroid/facebookSession";
	public final static String				FB_LOGIN_URL				= "https://www.facebook.com/login.php";
	public final static String				FB_LOGIN_MOBILE_URL			= "https://m.facebook.com";

	public final static String				MORO_PRIVACY_URL			= "http://app-vendor.example/home/privacy";
	public final static String				MORO_PRIVACY_WHITELABEL_URL	= "http://whitelabel-vendor.example/home/privacy";

	public final static String				MOZES_TOS_URL				= "http://www.mozes.com/go/tos";
	
	// Ends with "id=", so a package name is appended directly after it.
	public final static String				MARKET_APP_URL 				= "market://details?id=";
	
	//===========================================
	// ADVERTISING SOURCES
	//===========================================
	public final static String				ADMOB						= "admob";
	// Advertising sources are lowercase ids, in the same form as the social service ids above.
	public final static String				ADTECH						= "adtech";

	public final static String				REVMOB						= "revmob";
	public final static String				SMARTADS					= "smartadserver";

}
