package com.cydetix.common;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Wraps an org.json JSONObject. The getters never throw: a missing key, a value of another type or
 * a null data gives "", 0, false, an empty array or an empty object, so callers can chain them.
 */
public class JSONObjectUtility {

	public JSONObject data;

	public JSONObjectUtility() {
		data = new JSONObject();
	}

	/**
	 * data stays null when the text is null, empty or not a JSON object.
	 */
	public JSONObjectUtility(String text) {
		try {
			data = new JSONObject(text);
		} catch (Exception e) {
			data = null;
		}
	}

	public JSONObjectUtility(JSONObject json) {
		data = json;
	}

	private Object get(String key) {
		return data == null ? null : data.opt(key);
	}

	public String getString(String key) {
		Object value = get(key);
		return value instanceof String ? (String) value : "";
	}

	public int getInt(String key) {
		Object value = get(key);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	public long getLong(String key) {
		Object value = get(key);
		return value instanceof Number ? ((Number) value).longValue() : 0;
	}

	public float getFloat(String key) {
		Object value = get(key);
		return value instanceof Number ? ((Number) value).floatValue() : 0;
	}

	public boolean getBoolean(String key) {
		Object value = get(key);
		return value instanceof Boolean && (Boolean) value;
	}

	public JSONArray getJSONArray(String key) {
		Object value = get(key);
		return value instanceof JSONArray ? (JSONArray) value : new JSONArray();
	}

	public JSONObjectUtility getJSONObject(String key) {
		Object value = get(key);
		return value instanceof JSONObject ? new JSONObjectUtility((JSONObject) value) : new JSONObjectUtility();
	}

	public JSONObjectUtility getJSONObjectAt(String key, int index) {
		JSONObject value = getJSONArray(key).optJSONObject(index);
		return value != null ? new JSONObjectUtility(value) : new JSONObjectUtility();
	}

	/**
	 * GETs the url, or POSTs params to it as the body, and gives the answer as text: "" on any
	 * failure.
	 */
	public static String downloadString(String url, String method, String params) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod(method);
			if (method.equalsIgnoreCase("POST")) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = connection.getOutputStream();
				out.write(params.getBytes("UTF-8"));
				out.close();
			}
			if (connection.getResponseCode() / 100 != 2) {
				return "";
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			return "";
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
