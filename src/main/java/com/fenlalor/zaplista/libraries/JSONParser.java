/*
 * Downloads a URL with a plain GET, collects the whole body in memory and parses it as UTF-8 JSON.
 * Every failure, from connecting to parsing, is logged and turned into a null return.
 */
package com.fenlalor.zaplista.libraries;

import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL with GET and parses the answer as a JSON object.
 */
public class JSONParser {

	/**
	 * @return the parsed object, or null when the request or the parsing fails
	 */
	public JSONObject getJSONFromUrl(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = is.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			is.close();
			// Decoding waits until the stream returns -1, so a multibyte character split across
			// two 4096-byte reads is still joined correctly.
			return new JSONObject(out.toString("UTF-8"));
		} catch (Exception e) {
			Log.e("JSONParser", "getJSONFromUrl " + url + ": " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

}
