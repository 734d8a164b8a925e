/*
 * Turns the params map into a JSON body on the caller's thread, then runs the POST on a shared
 * cached thread pool. The reply body is posted back through a main-looper Handler to the listener.
 * Any exception is only logged, so the listener is called only when a body was read.
 */
package com.tutk.P2PCam264.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Talks to the app's cloud: posts the parameters as JSON to BASE_URL + path off the main thread
 * and hands the reply body to the listener on the main thread.
 */
public class ConnectUtil {

	private static final String TAG = "ConnectUtil";

	/** The cloud's base address. */
	public static String BASE_URL = "http://cloud.example";

	private static final ExecutorService executor = Executors.newCachedThreadPool();

	public static void request(final String path, Map<String, Object> params, final OnRequestListener listener) {
		// The body is built before the task is queued, so later changes to the caller's map do not
		// reach the request.
		final String body = new JSONObject(params).toString();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final String result = post(BASE_URL + path, body);
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							listener.onRequestSuccess(result);
						}
					});
				} catch (Exception e) {
					Log.e(TAG, "request " + path + " failed", e);
				}
			}
		});
	}

	private static String post(String url, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream os = conn.getOutputStream();
			os.write(body.getBytes("UTF-8"));
			os.close();
			// A status of 400 or more reads the error stream, so an error body still reaches the
			// listener as an ordinary result.
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// in can be null when the server sent no body, which yields an empty string.
			while (in != null && (n = in.read(buf)) > 0)
				bos.write(buf, 0, n);
			return bos.toString("UTF-8");
		} finally {
			// Runs on both success and failure, so the connection is always released.
			conn.disconnect();
		}
	}
}
