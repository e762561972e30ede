/*
 * Describes one HTTP call (URL, method, optional body, cache flag, thread priority, headers) and
 * runs it with HttpURLConnection. execute() blocks and always returns an HttpResponse, turning I/O
 * errors into code 0. executeAsync() runs execute() on a new thread and calls the listener's
 * background method there. It then posts the matching main-thread method, unless mThread no longer
 * names that thread.
 */
package com.cyberen.sdk.core.internal.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request over java.net, run on the calling thread (execute) or on a background thread
 * whose results are handed back on the main thread (executeAsync).
 */
public class HttpRequest {

	private final String mUrl;
	private final String mMethod;
	private final byte[] mBody;
	private final boolean mUseCaches;
	private final int mThreadPriority;
	/**
	 * Keeps insertion order, so headers reach the connection in the order added; a repeated name
	 * replaces the earlier value.
	 */
	private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();
	/**
	 * Thread of the latest executeAsync. It is volatile because the worker reads it to detect
	 * cancellation while other threads write it.
	 */
	private volatile Thread mThread;

	private HttpRequest(String url, String method, byte[] body, boolean useCaches, int threadPriority,
			Map<String, String> headers) {
		mUrl = url;
		mMethod = method;
		mBody = body;
		mUseCaches = useCaches;
		mThreadPriority = threadPriority;
		if (headers != null) {
			mHeaders.putAll(headers);
		}
	}

	public static HttpRequest generateStringEntityPostRequest(Context context, String url, boolean useCaches,
			String contentType, String charset, String body, int threadPriority, Map<String, String> headers) {
		HttpRequest request;
		try {
			// Encodes the body with the named charset. An unknown name raises
			// UnsupportedEncodingException, which is rethrown unchecked.
			request = new HttpRequest(url, "POST", body.getBytes(charset), useCaches, threadPriority, headers);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
		// Added after the caller's headers, so it replaces any Content-Type they passed. For
		// example, "application/json" with "UTF-8" gives "application/json; charset=UTF-8".
		request.addHeader("Content-Type", contentType + "; charset=" + charset);
		return request;
	}

	public static HttpRequest generateGetRequest(Context context, String url, boolean useCaches, int threadPriority,
			Map<String, String> headers) {
		return new HttpRequest(url, "GET", null, useCaches, threadPriority, headers);
	}

	public void addHeader(String name, String value) {
		mHeaders.put(name, value);
	}

	/**
	 * Sends the request and waits for the answer. A failed connection gives response code 0.
	 */
	public HttpResponse execute() {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
			connection.setRequestMethod(mMethod);
			connection.setUseCaches(mUseCaches);
			for (Map.Entry<String, String> header : mHeaders.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			// Only requests built with a body write one. Requests from generateGetRequest have
			// none and skip this.
			if (mBody != null) {
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(mBody);
				out.close();
			}
			int code = connection.getResponseCode();
			// Codes of 400 and above are read from the error stream, which can be null. In that
			// case the text stays null while the code is still returned.
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			String text = null;
			if (in != null) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;) {
					bytes.write(buffer, 0, n);
				}
				in.close();
				// Decoded as UTF-8 whatever charset the server declares.
				text = bytes.toString("UTF-8");
			}
			connection.disconnect();
			return new HttpResponse(this, code, text);
		} catch (IOException e) {
			// On a connection or read failure, the response has code 0 and the exception's text as
			// its body, so callers check the code instead of catching.
			return new HttpResponse(this, 0, e.toString());
		}
	}

	/**
	 * Runs the request on a new thread: the listener's ...InBackground method is called there, then
	 * the matching main-thread method. A success whose background handling throws is a failure.
	 */
	public void executeAsync(final HttpRequestCompleteListener listener) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				final HttpResponse response = execute();
				// Only 2xx counts as success; for example 304, 404 or the failure code 0 all take
				// the failure path.
				boolean success = response.getResponseCode() >= 200 && response.getResponseCode() < 300;
				if (success) {
					try {
						listener.onHttpRequestSuccessInBackground(response);
					} catch (Exception e) {
						success = false;
					}
				}
				// Runs for non-2xx responses, and also after a success handler that threw, so in
				// that case both background methods have been called.
				if (!success) {
					listener.onHttpRequestFailedInBackground(response);
				}
				// If cancelExecuteAsync or a newer executeAsync has replaced mThread, the
				// main-thread callback is skipped; the background callbacks have already run.
				if (mThread != Thread.currentThread()) {
					return; // cancelled
				}
				final boolean succeeded = success;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (succeeded) {
							listener.onHttpRequestSuccess(response);
						} else {
							listener.onHttpRequestFailed(response);
						}
					}
				});
			}
		}, "HttpRequest " + mUrl);
		// Clamps to Thread's range of 1 to 10, because setPriority rejects values outside it; for
		// example, 0 becomes 1 and 15 becomes 10.
		thread.setPriority(Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, mThreadPriority)));
		// Set before start so that the worker's identity check at the end finds itself.
		mThread = thread;
		thread.start();
	}

	public void cancelExecuteAsync() {
		// Clearing mThread is what suppresses the main-thread callback. execute() checks no
		// interrupt flag, so the interrupt alone does not end the request.
		Thread thread = mThread;
		mThread = null;
		if (thread != null) {
			thread.interrupt();
		}
	}

	@Override
	public String toString() {
		return mMethod + " " + mUrl;
	}

	/**
	 * The answer to a request.
	 */
	public static class HttpResponse {
		private final HttpRequest mRequest;
		private final int mResponseCode;
		private final String mResponseText;

		HttpResponse(HttpRequest request, int responseCode, String responseText) {
			mRequest = request;
			mResponseCode = responseCode;
			mResponseText = responseText;
		}

		public HttpRequest getRequest() {
			return mRequest;
		}

		public int getResponseCode() {
			return mResponseCode;
		}

		public String getResponseText() {
			return mResponseText;
		}
	}

	/**
	 * Callbacks of executeAsync.
	 */
	public interface HttpRequestCompleteListener {
		/**
		 * May throw; a throw turns the request into a failure for both callbacks that follow.
		 */
		void onHttpRequestSuccessInBackground(HttpResponse response) throws Exception;

		void onHttpRequestSuccess(HttpResponse response);

		void onHttpRequestFailedInBackground(HttpResponse response);

		void onHttpRequestFailed(HttpResponse response);
	}
}
