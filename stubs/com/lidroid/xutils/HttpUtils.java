/*
 * Stand-in for the HTTP client of the bundled, obfuscated xUtils library, which no registry
 * serves: only the members the SDK calls, doing a real HTTP GET.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpUtils {

	private final String userAgent;

	public HttpUtils(String userAgent) {
		this.userAgent = userAgent;
	}

	/**
	 * Sets how long answers are cached; this stand-in caches none.
	 */
	public HttpUtils a(long expiry) {
		return this;
	}

	/**
	 * Sends the request on a thread of its own, then calls the callback on the main thread. The
	 * parameters' values come URL-encoded.
	 */
	public void a(final com.lidroid.xutils.c.b.d method, final String url,
			final com.lidroid.xutils.c.f params, final com.lidroid.xutils.c.a.d callback) {
		// Unlike xUtils' HttpUtils, this returns no handle for cancelling the request, and the
		// callback never gets onStart or onLoading.
		new Thread(() -> {
			Runnable answer;
			try {
				// The parameters always follow a "?" exactly as given, even when there are none,
				// whereas xUtils encodes them itself.
				HttpURLConnection conn = (HttpURLConnection) new URL(url + "?" + params.b()).openConnection();
				conn.setRequestMethod(method.name());
				conn.setRequestProperty("User-Agent", userAgent);
				int status = conn.getResponseCode();
				if (status != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + status);
				String body = read(conn.getInputStream());
				answer = () -> callback.onSuccess(new com.lidroid.xutils.c.h(body));
			} catch (IOException e) {
				answer = () -> callback.onFailure(new com.lidroid.xutils.b.b(e), e.toString());
			}
			new Handler(Looper.getMainLooper()).post(answer);
		}, "HttpUtils").start();
	}

	private static String read(InputStream in) throws IOException {
		try (InputStream stream = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = stream.read(buf)) > 0;)
				out.write(buf, 0, n);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}
}
