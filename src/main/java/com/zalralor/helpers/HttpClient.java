/*
 * Runs plain GET and form POST requests through HttpURLConnection; each reads its answer through
 * read, which turns a non-2xx status into an IOException and disconnects when done. The string
 * methods catch that and give null, while getBytes and getImageBitmap let it through.
 */
package com.zalralor.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * The app's HTTP calls, over java.net.
 */
public class HttpClient {
	public static final String TAG = HttpClient.class.getName();

	private static HttpClient instance;

	/**
	 * The context is not used; one client is shared by all callers.
	 */
	public static synchronized HttpClient getInstance(Context context) {
		if (instance == null) {
			instance = new HttpClient();
		}
		return instance;
	}

	/** The body of the answer to a GET; an answer other than 2xx is an IOException. */
	public byte[] getBytes(String url) throws IOException {
		return read((HttpURLConnection) new URL(url).openConnection());
	}

	public Bitmap getImageBitmap(URL url) throws IOException {
		byte[] bytes = getBytes(url.toString());
		// BitmapFactory gives null when the bytes are not a decodable image, rather than throwing.
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/** The answer as text, or null when the request failed. */
	public String makeHttpGetRequestGetString(String url) {
		try {
			return new String(getBytes(url), "UTF-8");
		} catch (IOException e) {
			Logger.loge(TAG, e.toString());
			return null;
		}
	}

	/** Posts the values as a form; the answer as text, or null when the request failed. */
	public String postRequest(String url, List<NameValuePair> params) {
		try {
			StringBuilder form = new StringBuilder();
			for (NameValuePair pair : params) {
				if (form.length() > 0) {
					form.append('&');
				}
				// A null value is sent as empty; the name "a b" with value "x&y" becomes
				// "a+b=x%26y".
				form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Asking for output makes HttpURLConnection send a POST rather than a GET.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			return new String(read(connection), "UTF-8");
		} catch (IOException e) {
			Logger.loge(TAG, e.toString());
			return null;
		}
	}

	static byte[] read(HttpURLConnection connection) throws IOException {
		try {
			int code = connection.getResponseCode();
			// Integer division picks the status class: 404 gives 4 and throws, while 200 or 204
			// give 2 and pass.
			if (code / 100 != 2) {
				throw new IOException(StringHelper.build("HTTP ", String.valueOf(code), " for ", connection.getURL().toString()));
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			return bytes.toByteArray();
		} finally {
			// Runs after a thrown status error too, so the connection is released either way.
			connection.disconnect();
		}
	}
}
