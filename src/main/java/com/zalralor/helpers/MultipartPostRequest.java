/*
 * Streams one input as the file part of a multipart/form-data POST. Each form field is written as
 * its own part before it, all parts are separated by a random boundary, and the HTTP status is
 * returned. The constructor only stores the request. upload opens the connection, writes the whole
 * body, then reads the response code.
 */
package com.zalralor.helpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * Uploads one stream as a part of a multipart/form-data POST, with optional form fields.
 */
public class MultipartPostRequest {
	public static final String TAG = MultipartPostRequest.class.getName();

	private final String url;
	private final Map<String, String> fields;
	private final String fileName;
	private final String partName;

	public MultipartPostRequest(String url, Map<String, String> fields, String fileName, String partName) {
		this.url = url;
		this.fields = fields;
		// With no file name, the part name is used as the file name too.
		this.fileName = fileName == null ? partName : fileName;
		this.partName = partName;
	}

	/** @return the HTTP status, or 0 when the request could not be made */
	public int upload(InputStream data) {
		// A fresh random boundary for each upload, which the body's contents are unlikely to
		// contain.
		String boundary = UUID.randomUUID().toString();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = connection.getOutputStream();
			// Fields go first, one part each, with the value as UTF-8 text. A null map sends only
			// the file part.
			if (fields != null) {
				for (Map.Entry<String, String> field : fields.entrySet()) {
					out.write(StringHelper.build("--", boundary, "\r\nContent-Disposition: form-data; name=\"",
							field.getKey(), "\"\r\n\r\n", field.getValue(), "\r\n").getBytes("UTF-8"));
				}
			}
			out.write(StringHelper.build("--", boundary, "\r\nContent-Disposition: form-data; name=\"", partName,
					"\"; filename=\"", fileName, "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			byte[] buffer = new byte[8192];
			// Copies the stream in 8192-byte chunks until read returns -1. The stream is read but
			// not closed here.
			for (int n; (n = data.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			// The leading CRLF ends the file data, and the trailing "--" marks the last part.
			out.write(StringHelper.build("\r\n--", boundary, "--\r\n").getBytes("UTF-8"));
			out.close();
			// The body must be complete and the output closed before the response code is read.
			int status = connection.getResponseCode();
			connection.disconnect();
			return status;
		} catch (IOException e) {
			Logger.loge(TAG, e.toString());
			// Any IOException, whether connecting, writing or reading the status, is logged and
			// reported as 0.
			return 0;
		}
	}
}
