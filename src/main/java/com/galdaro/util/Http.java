/*
 * Sends GET requests and form-encoded POST requests carrying the session cookie held in AppVar,
 * and returns the outcome as a map of strings. send writes a body only when param is non-null,
 * reads a 200 body fully as UTF-8 and notes its media type, and turns other status codes, timeouts
 * and I/O failures into Error texts under "error". sendGet hands back the whole map; sendPost
 * reduces it to one string.
 */
package com.galdaro.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 带会话cookie的http请求
 */
public class Http {

	/**
	 * 返回content(内容)、mine(类型)，失败时返回error
	 */
	public static Map<String, String> sendGet(String url, Context context) {
		return send(url, null, context);
	}

	public static String sendPost(String url, String param, Context context) {
		Map<String, String> map = send(url, param, context);
		// A successful call has no "error" key, so get returns null and the body is returned;
		// otherwise the error text is.
		return map.get("error") == null ? map.get("content") : map.get("error");
	}

	private static Map<String, String> send(String url, String param, Context context) {
		Map<String, String> map = new HashMap<String, String>();
		AppVar appVar = (AppVar) context.getApplicationContext();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Allows 3 seconds to connect and 10 seconds for each read; going past either raises
			// SocketTimeoutException, which is reported as TIMEOUT_ERROR.
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(10000);
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("user-agent", "galdaro");
			conn.setRequestProperty("cookie", appVar.getCookies());
			if (param != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(param.getBytes("UTF-8"));
				out.close();
			}
			switch (conn.getResponseCode()) {
				case 200: {
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					int n;
					while ((n = in.read(buf)) != -1) {
						bytes.write(buf, 0, n);
					}
					in.close();
					String mine = conn.getContentType();
					map.put("content", bytes.toString("UTF-8"));
					// Keeps only the media type in front of any parameters, so "text/html;
					// charset=UTF-8" becomes "text/html"; a missing header defaults to
					// "text/html".
					map.put("mine", mine == null ? "text/html" : mine.split(";")[0].trim());
				}
				break;
				case 403:
					map.put("error", Error.PERMISSION_ERROR);
					break;
				case 404:
					map.put("error", Error.NOTFOUND_ERROR);
					break;
				case 500:
					map.put("error", Error.SERVER_ERROR);
					break;
				default:
					map.put("error", Error.UNKNOWN_ERROR);
					break;
			}
		} catch (SocketTimeoutException e) {
			map.put("error", Error.TIMEOUT_ERROR);
		} catch (IOException e) {
			e.printStackTrace();
			map.put("error", Error.NET_ERROR);
		}
		return map;
	}
}
