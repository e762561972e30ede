/*
 * Shows one piece of SDK content in a WebView and lets that content's own pages call device
 * features through "cyberen:" URLs. onCreate and onNewIntent look up the content by an id extra,
 * and loadContent either loads a remote URL directly or, for a .zip URL, loads index.html from the
 * cached archive's folder. The WebViewClient intercepts every navigation. A cyberen URL from a
 * page under mContentBase is parsed into an action name and query parameters and sent to a
 * handler, and any other URL is loaded in the same view while mPageUrl tracks it. Handlers answer
 * the page by loading "javascript:" URLs, and the camera and action-sheet handlers finish later in
 * onActivityResult or the dialog listeners, using fields set before the call.
 */
package com.cyberen.sdk.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyberen.sdk.core.Sonic;
import com.cyberen.sdk.core.internal.helpers.Base64;
import com.cyberen.sdk.core.internal.util.FileUtility;
import com.cyberen.sdk.core.internal.util.Log;
import com.cyberen.sdk.core.objects.SonicContent;
import com.cyberen.sdk.ui.SonicUI;
import com.cyberen.sdk.ui.internal.SonicResources;
import com.cyberen.sdk.ui.internal.SonicUIInternal;
import com.cyberen.sdk.ui.internal.cache.CacheCallback;
import com.cyberen.sdk.ui.internal.cache.SonicCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SonicContentWebViewActivity extends Activity {

	private static final String TAG = "SonicContentWebViewActivity";

	/**
	 * These names are looked up by string through SonicResources, so the host app must define each
	 * of them; onCreate checks them before inflating the layout.
	 */
	private static final String LAYOUT_VIEWER = "sonic_content_web_view_layout";
	private static final String ID_WEB_VIEW = "sonic_content_web_view";
	private static final String ID_LOADING_LAYOUT = "sonic_content_loading_layout";
	private static final String ID_LOADING_PROGRESSBAR = "sonic_content_loading_progressbar";
	private static final String ID_TITLE = "sonic_content_web_title";
	/**
	 * Matched in onActivityResult; both takePicture and tweetPic use it, and which pending field
	 * is set decides what happens to the photo.
	 */
	private static final int REQUEST_CODE_CAMERA = 876554;
	/**
	 * Id passed to showDialog, onCreateDialog and removeDialog; the three keys below name entries
	 * in mWebDialogBundle.
	 */
	private static final int DIALOG_WEB_ID = 98765;
	private static final String DIALOG_WEB_TITLE = "title";
	private static final String DIALOG_WEB_VALUES = "values";
	private static final String DIALOG_WEB_CALLBACKS = "callbacks";
	/**
	 * SharedPreferences file behind getValueForKey, saveKeyAndValue and removeValueForKey, so
	 * stored values outlive this activity.
	 */
	private static final String PREFS_WEB_STORAGE = ".sonic.web.storage";
	private static final String STATE_WEB_DIALOG = "sonic.web.dialog";

	/**
	 * Title, labels and callbacks of the pending action sheet: set by handleActionActionSheet,
	 * read by onCreateDialog and handleActionActionSheetResult, and cleared only after an item is
	 * chosen.
	 */
	private Bundle mWebDialogBundle;

	/**
	 * False from a navigation or page start until onPageFinished; mRedirect marks that a new URL
	 * arrived while a load was still running, so the next onPageFinished leaves this false.
	 */
	private boolean mLoadingFinished = true;
	private boolean mRedirect = false;
	private SharedPreferences mWebStorage;
	/**
	 * The handlers clear both pending fields before setting at most one; onActivityResult checks
	 * the tweet text first.
	 */
	private String mWebPendingCallback;
	private String mWebPendingTweet;
	/**
	 * Tracks whether the torch is lit; toggleFlashlight flips it on every call.
	 */
	private boolean mWebFlashlightOn;
	/**
	 * Created during construction on the main thread, so delayed torch toggles run there;
	 * onDestroy removes anything still queued.
	 */
	private Handler mWebHandler = new Handler();
	private Camera mWebCamera;
	/**
	 * Prefix that mPageUrl must start with for cyberen actions to run; it stays null until content
	 * is loaded, so actions are refused before then.
	 */
	private String mContentBase;
	private String mPageUrl;

	/**
	 * The camera app's reply arrives in onActivityResult, which uses only the bitmap in the "data"
	 * extra.
	 */
	private void captureImage() {
		Intent i = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(i, REQUEST_CODE_CAMERA);
	}

	// Escapes a value for use inside a single-quoted JavaScript string literal
	private static String escapeJsString(String value) {
		// A null value passes through, and String.format then writes it as the text null, so a
		// missing key reaches the page as the string 'null'. Example: O'Brien becomes O\'Brien.
		if (value == null) return null;
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * Each handleAction method gets the decoded JSON, which is null when the URL has no json
	 * parameter; any exception a handler throws is caught and logged by handleAction.
	 */
	private WebViewClient mWebViewClient = new WebViewClient() {
		// Each entry in values needs title and callback. The chosen callback is later run verbatim
		// after "javascript:", so it is a full script expression rather than a function name.
		private void handleActionActionSheet(WebView view, Map<String, String> params, JSONObject json) throws Exception {
			String title = json.has("title") ? json.getString("title") : null;
			JSONArray values = json.has("values") ? json.getJSONArray("values") : null;

			if (title == null || values == null) Log.e(TAG, "To create an action sheet or dialog dynamically both title and values are required");
			else {
				ArrayList<String> labels = new ArrayList<String>();
				ArrayList<String> callbacks = new ArrayList<String>();
				// getString throws when an entry lacks title or callback; handleAction catches it
				// and no dialog is shown.
				for (int i=0; i<values.length(); i++) {
					JSONObject value = values.getJSONObject(i);
					labels.add(value.getString("title"));
					callbacks.add(value.getString("callback"));
				}

				// Replaces any earlier sheet. Every click or cancel removes the dialog, so the
				// next showDialog rebuilds it from this bundle.
				mWebDialogBundle = new Bundle();
				mWebDialogBundle.putString(DIALOG_WEB_TITLE, title);
				mWebDialogBundle.putStringArrayList(DIALOG_WEB_VALUES, labels);
				mWebDialogBundle.putStringArrayList(DIALOG_WEB_CALLBACKS, callbacks);
				showDialog(DIALOG_WEB_ID);
			}
		}

		private void handleActionDismissKeyboard(WebView view, Map<String, String> params, JSONObject json) throws Exception {
			// Do nothing for now
		}

		private void handleActionEmail(WebView view, Map<String, String> params, JSONObject json) throws Exception {
			// Missing fields become empty strings, so without "to" the recipient array holds one
			// empty string.
			String subject = json.has("subject") ? json.getString("subject") : "";
			String message = json.has("data") ? json.getString("data") : "";
			String to = json.has("to") ? json.getString("to") : "";

			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("plain/text");
			i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { to });
			i.putExtra(android.content.Intent.EXTRA_TEXT, message);
			i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			startActivity(i);
		}

		private void handleActionFlash(WebView view, Map<String, String> params, JSONObject json) throws Exception {
			if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
				Toast.makeText(SonicContentWebViewActivity.this, "No LED on this device", Toast.LENGTH_LONG).show();
				return;
			}

			// Seconds become milliseconds: 5 gives 5000, after which the torch is toggled back.
			// With no "seconds" or 0, the state stays until the next /flash.
			long time = json.has("seconds") ? (json.getInt("seconds") * 1000) : 0;
			toggleFlashlight(time);
		}

		// Calls the page function named by callback with the device id as a quoted string
		// argument.
		private void handleActionGetUUID(WebView view, Map<String, String> params, JSONObject json) throws Exception {
			String deviceId = Sonic.get().getDeviceId(SonicContentWebViewActivity.this);	
			String callback = json.has("callback") ? json.getString("callback") : null;

			if (callback == null) Log.e(TAG, "Callback can not be null for getuuid");
			else view.loadUrl(String.format("javascript:%s('%s');", callback, deviceId));
		}

		private void handleActionGetValue(WebView view, Map<String, String> params, JSONObject json) throws Exception {
			String callback = json.has("callback") ? json.getString("callback") : null;
			// getString throws when "key" is absent; without a callback the lookup has no visible
			// effect.
			String key = json.getString("key");
			String value = getWebStorage().getString(key, null);
			if (callback != null) view.loadUrl(String.format("javascript:%s('%s');", callback, escapeJsString(value)));
		}

		private void handleActionLaunch(WebView view, Map<String, String> params, JSONObject json) throws Exception {
			String url = json.getString("url");

			if (url == null) Log.e(TAG, "URL is null");
			else {
				// startActivity throws when no app handles the URI; handleAction logs that.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i);
			}
		}

		private void handleActionLogEvent(WebView view, Map<String, String> params, JSONObject json) throws Exception {
			// Logged at error level, with empty text for each missing field.
			Log.e(TAG, "SONIC NOTIFY : " + (json.has("eventName") ? json.getString("eventName") : "") + " - " + (json.has("value") ? json.getString("value") : ""));
		}

		private void handleActionRemoveValue(WebView view, Map<String, String> params, JSONObject json) throws Exception {
			String callback = json.has("callback") ? json.getString("callback") : null;
			String key = json.getString("key");
			SharedPreferences.Editor editor = getWebStorage().edit();
			editor.remove(key);
			// commit writes synchronously before the callback runs, so a getValueForKey issued
			// from that callback sees the removal.
			editor.commit();
			if (callback != null) view.loadUrl(String.format("javascript:%s();", callback));
		}

		private void handleActionSaveValue(WebView view, Map<String, String> params, JSONObject json) throws Exception {
			String callback = json.has("callback") ? json.getString("callback") : null;
			String key = json.getString("key");
			// "value" is required here; a missing one throws and nothing is stored.
			String value = json.getString("value");
			if (value == null) value = "";
			SharedPreferences.Editor editor = getWebStorage().edit();
			editor.putString(key, value);
			editor.commit();
			if (callback != null) view.loadUrl(String.format("javascript:%s();", callback));
		}

		// Clearing both pending fields keeps an earlier tweetPic from taking priority in
		// onActivityResult. "cb" names the page function that later receives the photo as Base64
		// PNG, and without it no camera is opened.
		private void handleActionTakePicture(WebView view, Map<String, String> params, JSONObject json) throws Exception {
			mWebPendingCallback = null;
			mWebPendingTweet = null;
			if (!json.has("cb")) return;
			mWebPendingCallback = json.getString("cb");
			captureImage();
		}

		private void handleActionTweet(WebView view, Map<String, String> params, JSONObject json) throws Exception {
			// Returns null and shows a toast when no matching client is installed; the same text
			// fills both subject and body.
			Intent i = findTwitterClient(SonicContentWebViewActivity.this);

			if (i != null) {
				i.setType("text/plain");
				i.putExtra(android.content.Intent.EXTRA_SUBJECT, json.getString("data"));
				i.putExtra(Intent.EXTRA_TEXT, json.getString("data"));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    
				startActivity(i);
			}
		}

		// Remembers the text only when a client exists and data is given; onActivityResult then
		// attaches the photo.
		private void handleActionTweetPic(WebView view, Map<String, String> params, JSONObject json) throws Exception {
			mWebPendingCallback = null;
			mWebPendingTweet = null;

			if (findTwitterClient(SonicContentWebViewActivity.this) == null) return;
			if (!json.has("data")) return;

			mWebPendingTweet = json.getString("data");
			captureImage();
		}

		// The "json" parameter is URL-decoded, then Base64-decoded and parsed, using the platform
		// charset for the bytes. Names match case-insensitively and include the leading slash.
		// Unknown actions are ignored, and every exception is caught and logged, so a bad action
		// never reaches the WebView.
		private void handleAction(WebView view, String action, Map<String, String> params) {
			JSONObject json = null;
			try {
				if (params.containsKey("json")) {
					byte[] data = Base64.decode(URLDecoder.decode(params.get("json")));
					json = new JSONObject(new String(data));
				}

				if (action.equalsIgnoreCase("/launch")) handleActionLaunch(view, params, json);
				else if (action.equalsIgnoreCase("/email")) handleActionEmail(view, params, json);
				else if (action.equalsIgnoreCase("/logEvent")) handleActionLogEvent(view, params, json);
				else if (action.equalsIgnoreCase("/getuuid")) handleActionGetUUID(view, params, json);
				else if (action.equalsIgnoreCase("/actionsheet")) handleActionActionSheet(view, params, json);
				else if (action.equalsIgnoreCase("/tweet")) handleActionTweet(view, params, json);
				else if (action.equalsIgnoreCase("/tweetPic")) handleActionTweetPic(view, params, json);
				else if (action.equalsIgnoreCase("/takePicture")) handleActionTakePicture(view, params, json);
				else if (action.equalsIgnoreCase("/dismissKeyboard")) handleActionDismissKeyboard(view, params, json);
				else if (action.equalsIgnoreCase("/getValueForKey")) handleActionGetValue(view, params, json);
				else if (action.equalsIgnoreCase("/saveKeyAndValue")) handleActionSaveValue(view, params, json);
				else if (action.equalsIgnoreCase("/removeValueForKey")) handleActionRemoveValue(view, params, json);
				else if (action.equalsIgnoreCase("/flash")) handleActionFlash(view, params, json);
			}
			catch (Exception ex) {
				Log.e(TAG, "Failed to process Sonic Action: " + action + " params (" + params.toString() + ")", ex);
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override 
		public void onPageFinished(WebView view, String url) {
			// After a redirect the first finish does not mark loading done. The overlay is hidden
			// on every finish, and mRedirect is reset each time.
			if(!mRedirect) {
				mLoadingFinished = true;
			}

			hideLoading();
			mRedirect = false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Marks a load in progress for the redirect check in shouldOverrideUrlLoading.
			mLoadingFinished = false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Log.e(TAG, "Error occured while loading web page: " + failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(TAG, "Checking url: " + url);

			try {
				// A URL without a colon makes substring throw; the catch below logs it and the URL
				// is then loaded as an ordinary page.
				String scheme = url.substring(0, url.indexOf(":"));

				if (scheme.equalsIgnoreCase("cyberen")) {
					// Only the content's own pages run actions, not a page that it links or redirects to
					if (mContentBase == null || !mPageUrl.startsWith(mContentBase)) {
						Log.e(TAG, "Sonic action refused outside the content: " + mPageUrl);
						return true;
					}

					// We need to parse the url and execute any actions
					int paramsIndex = url.indexOf("?");
					if (paramsIndex == -1) paramsIndex = url.length();
					String actionPath = url.substring(0, paramsIndex);
					int nameIndex = actionPath.lastIndexOf("/");
					String action = url.substring(nameIndex, paramsIndex);
					Log.d(TAG, "Executing SONIC ACTION: " + action);

					Map<String, String> params = new HashMap<String, String>();
					// Parsed only when at least two characters follow '?', so "?a" yields no
					// params. A pair without '=' throws and takes the catch path. Because values
					// are split on '=', any '=' inside the json value must arrive percent-encoded.
					if (paramsIndex < (url.length() - 2)) {
						String substring = url.substring(paramsIndex + 1);
						String[] vars = substring.split("&");
						for (String p : vars) {
							String[] pair = p.split("=");
							params.put(pair[0], pair[1]);
						}
					}

					handleAction(view, action, params);

					// We handled this
					return true;
				}
			}
			catch (Exception ex) {
				Log.e(TAG, "Failed to parse url:", ex);
			}


			// A navigation that starts before the previous one finished counts as a redirect, so
			// the earlier page's onPageFinished does not mark loading done.
			if(!mLoadingFinished) {
				mRedirect = true;
			}

			mLoadingFinished = false;
			mPageUrl = url;
			view.loadUrl(url);

			return true;
		}	
	};

	/**
	 * Finds activities that handle text/plain ACTION_SEND and checks them against a fixed list of
	 * package prefixes. The list's order, not the query's, decides priority. It returns the intent
	 * bound to the first match, or null after showing a toast; callers set the type and extras
	 * afterwards.
	 */
	public static Intent findTwitterClient(Context c) {
		final String[] twitterApps = { "com.twitter.android", "com.twidroid", "com.handmark.tweetcaster", "com.thedeck.android" };

		Intent tweetIntent = new Intent(Intent.ACTION_SEND);
		tweetIntent.setType("text/plain");
		PackageManager pm = c.getPackageManager();
		List<ResolveInfo> list = pm.queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);
		Intent callbackIntent = null;

		for (int i=0; i<twitterApps.length; i++) {
			boolean found = false;
			for (final ResolveInfo app : list) {
				String packageName = app.activityInfo.packageName;
				if (packageName == null || !packageName.startsWith(twitterApps[i])) continue;
				else {
					callbackIntent = tweetIntent;
					callbackIntent.setPackage(packageName);
					found = true;
					break;
				}		
			}

			if (found) break;
		}

		if (callbackIntent == null) Toast.makeText(c, "No twitter client found on device", Toast.LENGTH_LONG).show();
		return callbackIntent;
	}

	private SharedPreferences getWebStorage() {
		// Opened lazily once per activity instance and reused by all storage actions.
		if (mWebStorage == null) {
			mWebStorage = getSharedPreferences(PREFS_WEB_STORAGE, Context.MODE_PRIVATE);
		}

		return mWebStorage;
	}

	/**
	 * index is the clicked position, which lines up with the callbacks list in the bundle; the
	 * callback runs as a javascript: URL in the web view.
	 */
	private void handleActionActionSheetResult(int index) {
		SonicResources resources = SonicUIInternal.getInternal().getResources();
		Log.v(TAG, "Action sheet response: " + index);
		// -1 signals that the action sheet was canceled
		if (index == -1) Log.v(TAG, "Action sheet canceled");
		else {
			String callback = String.format("javascript:%s", mWebDialogBundle.getStringArrayList(DIALOG_WEB_CALLBACKS).get(index));
			Log.v(TAG, "Callback URL: " + callback);
			((WebView)findViewById(resources.getResourceId(ID_WEB_VIEW))).loadUrl(callback);
			mWebDialogBundle = null;
		}
	}

	/**
	 * The title comes from "listTitle". A .zip URL goes through the cache and any other URL loads
	 * directly.
	 */
	private void loadContent(SonicContent content) {
		SonicResources resources = SonicUIInternal.getInternal().getResources();

		((TextView) findViewById(resources.getResourceId(ID_TITLE))).setText(content.getField("listTitle"));

		WebView view = ((WebView)findViewById(resources.getResourceId(ID_WEB_VIEW)));
		String contentUrl = content.getField("contentUrl");

		if (contentUrl.endsWith(".zip")) {
			// The file is loaded either from the callback or, when getCacheFile returns a file
			// that already exists, straight away below.
			File contentFile = SonicCache.get().getCacheFile(contentUrl, new CacheCallback() {
				@Override
				public void onFileAvailable(String url, File file) {
					loadLocalFile(file);
				}

				@Override
				public void onFileFailed(String url, String error, Exception exception) {
					Toast.makeText(SonicContentWebViewActivity.this, "Unable to load content", Toast.LENGTH_LONG).show();
				}
			});

			if (contentFile != null && contentFile.exists()) loadLocalFile(contentFile);
		}
		else {
			Uri uri = Uri.parse(contentUrl);
			// Both scheme and port are part of the base, so a page on another host, another port,
			// or the other of http and https counts as outside the content.
			mContentBase = uri.getScheme() + "://" + uri.getAuthority() + "/";
			mPageUrl = contentUrl;
			view.loadUrl(content.getField("contentUrl"));
		}
	}

	/**
	 * Loads the archive's index.html as HTML with the extracted folder's file URL as base, so
	 * relative links resolve inside it. Setting mContentBase and mPageUrl to that URL lets these
	 * pages pass the action check, and the overlay is hidden at once.
	 */
	private void loadLocalFile(File file) {
		SonicResources resources = SonicUIInternal.getInternal().getResources();
		WebView view = ((WebView)findViewById(resources.getResourceId(ID_WEB_VIEW)));
		String baseFolder = SonicCache.get().getCacheArchivePath(file.getAbsolutePath());
		File fileBaseFolder = new File(baseFolder);
		String contentFileName = new File(fileBaseFolder, "index.html").getAbsolutePath();
		String content = FileUtility.readFileAsString(contentFileName);
		try {
			mContentBase = mPageUrl = fileBaseFolder.toURL().toString();
			view.loadDataWithBaseURL(fileBaseFolder.toURL().toString(), content, "text/html", "utf-8", null);
			hideLoading();
		}
		catch (Exception ex) {
			Log.e(TAG, "Failed to load content", ex);
		}
	}

	/**
	 * Opens the camera lazily in torch mode; startPreview lights it. Turning it off releases the
	 * camera and nulls it, so the next call reopens it. A positive time schedules one toggle back:
	 * from off with 3000, the torch is on now and off after 3 s; from on, it is off now and on
	 * again later.
	 */
	private void toggleFlashlight(long time) {
		if (mWebCamera == null) {
			mWebCamera = Camera.open();
			Parameters p = mWebCamera.getParameters();
			p.setFlashMode(Parameters.FLASH_MODE_TORCH);
			mWebCamera.setParameters(p);
		}

		if (mWebFlashlightOn) {
			mWebCamera.stopPreview();
			mWebCamera.release();
			mWebCamera = null;
		}
		else {
			mWebCamera.startPreview();
		}

		mWebFlashlightOn = !mWebFlashlightOn;

		if (time > 0) {
			mWebHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					toggleFlashlight(0);
				}
			}, time);
		}
	} 

	/**
	 * Pairs with showLoading: the bar spins only while the overlay is visible.
	 */
	public void hideLoading() {
		SonicResources resources = SonicUIInternal.getInternal().getResources();
		ProgressBar progressBar = (ProgressBar) findViewById(resources.getResourceId(ID_LOADING_PROGRESSBAR));
		progressBar.setIndeterminate(false);
		View loadingView = findViewById(resources.getResourceId(ID_LOADING_LAYOUT));
		loadingView.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_CAMERA && resultCode == Activity.RESULT_OK) {

			if (data == null) Log.e(TAG, "Data is null for takePicture");
			else if (data.getExtras() == null) Log.e(TAG, "Extras is null for take picture");
			else {
				Bitmap photo = (Bitmap) data.getExtras().get("data"); 
				String file = MediaStore.Images.Media.insertImage(getContentResolver(), photo, "title", null);

				Log.v(TAG, "CAMERA PIC SAVED : " + file);

				if (mWebPendingTweet != null) {
					Intent i = findTwitterClient(SonicContentWebViewActivity.this);

					if (i != null) {
						i.setType("image/jpeg");
						i.putExtra(android.content.Intent.EXTRA_SUBJECT, mWebPendingTweet);
						i.putExtra(Intent.EXTRA_TEXT, mWebPendingTweet);
						i.putExtra(Intent.EXTRA_STREAM, Uri.parse(file));
						startActivity(i);
					}	
				}
				else if (mWebPendingCallback != null) {
					try {
						ByteArrayOutputStream b = new ByteArrayOutputStream();
						photo.compress(Bitmap.CompressFormat.PNG, 75, b);
						String encoded = Base64.encodeBytes(b.toByteArray());
						b.close();

						String callback = String.format("javascript:%s('%s');", mWebPendingCallback, encoded);
						WebView view = ((WebView)findViewById(SonicUIInternal.getInternal().getResources().getResourceId(ID_WEB_VIEW)));
						view.loadUrl(callback);
					}
					catch (Exception ex) {
						Log.e(TAG, "Unable to create encoded image", ex);
						Toast.makeText(this, "Unable to create encoded image on this device", Toast.LENGTH_LONG).show();
					}
				}
			}
		}
		else Log.e(TAG, "Result code: " + resultCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: resources are checked before setContentView, and views are found only
		// after it. The client decorates the activity after the WebView is configured. A missing
		// or zero content id with no matching content closes the activity.
		super.onCreate(savedInstanceState);
		// The action sheet's bundle, for the sheet that the activity shows again after a rotation
		if (savedInstanceState != null) mWebDialogBundle = savedInstanceState.getBundle(STATE_WEB_DIALOG);

		SonicUI.get().cancelNotifications();

		SonicResources resources = SonicUIInternal.getInternal().getResources();
		resources.confirmResourcesExist(
				LAYOUT_VIEWER,
				ID_WEB_VIEW,
				ID_LOADING_LAYOUT,
				ID_LOADING_PROGRESSBAR,
				ID_TITLE
				);

		setContentView(resources.getResourceLayout(LAYOUT_VIEWER));

		WebView view = ((WebView)findViewById(resources.getResourceId(ID_WEB_VIEW)));
		view.getSettings().setUseWideViewPort(true);
		view.getSettings().setLoadWithOverviewMode(true); 
		view.setWebChromeClient(new WebChromeClient());
		view.setWebViewClient(mWebViewClient);
		view.getSettings().setJavaScriptEnabled(true);
		showLoading();

		if (SonicUI.get().getClient() != null) {
			SonicUI.get().getClient().decorateContentWebViewActivity(this);
		}

		SonicContent content = Sonic.get().getContent(getIntent().getLongExtra("com.cyberen.sdk.EXTRA_CONTENT_ID", 0));
		if (content == null) finish();
		else {
			loadContent(content);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Built from mWebDialogBundle, which onSaveInstanceState and onCreate carry across a
		// rotation so the sheet can be rebuilt.
		if (id == DIALOG_WEB_ID) {
			Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(mWebDialogBundle.getString(DIALOG_WEB_TITLE));
			ArrayList<String> values = mWebDialogBundle.getStringArrayList(DIALOG_WEB_VALUES);
			String[] items = new String[values.size()];
			for (int i=0; i<items.length; i++) items[i] = values.get(i);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(DIALOG_WEB_ID);
					handleActionActionSheetResult(which);
				}
			});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					removeDialog(DIALOG_WEB_ID);
					handleActionActionSheetResult(-1);
				}
			});
			
			return builder.create();
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy() ");
		// Queued toggles are removed before the camera is released, so a delayed toggle cannot
		// reopen it after destroy.
		mWebHandler.removeCallbacksAndMessages(null);
		if (mWebCamera != null) {
			mWebCamera.release();
			mWebCamera = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// May store null when no action sheet is pending.
		outState.putBundle(STATE_WEB_DIALOG, mWebDialogBundle);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		SonicContent content = Sonic.get().getContent(intent.getLongExtra("com.cyberen.sdk.EXTRA_CONTENT_ID", 0));
		if (content == null) Log.e(TAG, "No content");
		else {
			loadContent(content);
		}
	}

	public void showLoading() {
		SonicResources resources = SonicUIInternal.getInternal().getResources();
		ProgressBar progressBar = (ProgressBar) findViewById(resources.getResourceId(ID_LOADING_PROGRESSBAR));
		progressBar.setIndeterminate(true);
		View loadingView = findViewById(resources.getResourceId(ID_LOADING_LAYOUT));
		loadingView.setVisibility(View.VISIBLE);
	}
}
