/*
 * Sends one form-encoded POST per call, with 10 s connect and read timeouts, and returns the
 * response body decoded as UTF-8 text.
 */
package com.ixberix.dictionary.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP helper for the web service calls.
 */
public class WebUtil {

	/**
	 * Posts the parameters as a form and returns the response body, or null when the request
	 * fails.
	 */
	public static String doPost(String url, Map<String, String> params) {
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// Example: {q=a b, n=1} is written as q=a+b&n=1, in the map's own iteration order.
				if (body.length() > 0) {
					body.append("&");
				}
				body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
			byte[] data = body.toString().getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The exact byte count is set before the stream is opened, so the body goes out
			// without chunking and must be written in full.
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream os = conn.getOutputStream();
			os.write(data);
			os.close();
			// Any status other than 200 returns null without reading the body, so callers see a
			// server error the same way as a network failure.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length;
			while ((length = is.read(buffer)) != -1) {
				bos.write(buffer, 0, length);
			}
			is.close();
			return bos.toString("UTF-8");
		} catch (Exception e) {
			Log.d("WebUtil", e.toString());
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
