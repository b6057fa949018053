/*
 * Reads the stored device id and reports user info with an HTTP GET. The report address is chosen
 * on each call from the mutable static fields, so changes made to them before a call take effect.
 * The class also supplies a hex MD5 helper.
 */
package com.welvaren.push;

import android.content.Context;

import com.lidroid.xutils.HttpUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The device's stored identity and the user info reported to the push server's HTTP address.
 */
public class InfoManager {

	public static boolean DEBUGENV = false;
	public static String serverAddr = "http://pushbox.example/push";
	public static String debugLogAddr = "http://pushbox.example/push_debug";
	public static String UserAgent = "PushSDK/1.0.0.35";

	/**
	 * The did stored as APPUID, or null before the server has given one.
	 */
	public static String CheckAppIdInfo(Context context) {
		return context.getSharedPreferences("UserInfo", Context.MODE_MULTI_PROCESS).getString("APPUID", null);
	}

	/**
	 * Reports the game's ids, version and tags; the answer is only logged.
	 */
	public static void UpdateUserInfo(Context context, String appId, String uid, String did,
			String gameVersion, int reserved, HashMap tags) {
		com.lidroid.xutils.c.f params = new com.lidroid.xutils.c.f();
		params.a("act", URLEncoder.encode("updateUserInfo"));
		// String concatenation turns a null id into the text "null" instead of failing.
		params.a("appid", URLEncoder.encode("" + appId));
		params.a("uid", URLEncoder.encode("" + uid));
		params.a("did", URLEncoder.encode("" + did));
		params.a("gameversion", URLEncoder.encode("" + gameVersion));
		// The tags map becomes one JSON object, for example {"lv":"4"}, which is then URL-encoded.
		params.a("tags", URLEncoder.encode(new JSONObject(tags).toString()));

		String negUrl = DEBUGENV ? debugLogAddr : serverAddr;
		HttpUtils httpUtils = new HttpUtils(UserAgent);
		httpUtils.a(100L);
		// The plain base callback is used, so the server's answer is logged and not acted on.
		httpUtils.a(com.lidroid.xutils.c.b.d.GET, negUrl, params, new RequestCallBackLogin());
	}

	/**
	 * The MD5 digest of the string's UTF-8 bytes, as lower-case hex.
	 */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff keeps negative bytes to two digits: the byte -1 becomes 255
				// and prints as ff.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}
}
