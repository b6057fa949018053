/*
 * Handles the server's answer to the device-id request. On success it stores the returned did in
 * PushClientService's static fields and in preferences, reports the user info, builds the
 * get-message request, sends it over the shared connection and stops scheduleTimer. On failure it
 * replaces the single shared retry timer with one that runs AppUidRetryTask later.
 */
package com.welvaren.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callback for the APPUID request. It stores the returned did and starts message fetching; on HTTP
 * failure it schedules a retry.
 */
class AppUidCallback extends RequestCallBackLogin {

	/**
	 * The service whose fields this callback updates and whose request builders it uses.
	 */
	final PushClientService pushService;

	AppUidCallback(PushClientService pushclientservice) {
		super();
		pushService = pushclientservice;
	}

	@Override
	public void onFailure(com.lidroid.xutils.b.b httpexception, String s) {
		super.onFailure(httpexception, s);
		httpexception.printStackTrace();
		LogUtil.i("PUSH SDK", (new StringBuilder()).append(
				"HTTP get APPUID error\uFF0C msg : ").append(s).toString());
		// Cancel any pending retry before creating a new one, so at most one retry timer is
		// active.
		if (PushClientService.sharedTimer != null) {
			PushClientService.sharedTimer.cancel();
			PushClientService.sharedTimer = null;
		}
		// sharedTimer is static, so every instance of this callback uses the same retry timer.
		PushClientService.sharedTimer = new Timer();
		// The retry runs 120000 ms (2 minutes) after this failure.
		PushClientService.sharedTimer.schedule(new AppUidRetryTask(this), 120000L);
	}

	@Override
	public void onSuccess(com.lidroid.xutils.c.h objectinfo1) {
		super.onSuccess(objectinfo1);
		LogUtil.i("PUSH SDK", "HTTP get APPUID Success!");
		// If "result" is absent or the body is not valid JSON, nothing is stored, no retry is
		// scheduled, and scheduleTimer keeps running.
		try {
			JSONObject jsonobject = new JSONObject((String) objectinfo1.a);
			LogUtil.i("PUSH SDK", (new StringBuilder()).append(
					"HTTP get APPUID ret = json : ").append(jsonobject).toString());
			if (jsonobject.has("result")) {
				PushClientService.did = jsonobject.getString("result");
				// Reports the new did with reserved set to 0 and the service's tag map; the answer
				// to this report is only logged.
				InfoManager.UpdateUserInfo(PushClientService.context, PushClientService.appId,
						PushClientService.userId, PushClientService.did,
						PushClientService.gameVersion, 0, pushService.userInfoMap);
				SharedPreferences preferences = PushClientService.context
						.getSharedPreferences("UserInfo", Context.MODE_MULTI_PROCESS);
				SharedPreferences.Editor editor = preferences
						.edit();
				// Persist the did under "APPUID" so it is kept across restarts. commit() writes
				// synchronously.
				editor.putString("APPUID", PushClientService.did);
				editor.commit();
				// The request is built only after did has been updated and saved.
				PushClientService.getMessageRequest = pushService.buildGetMessageRequest();
				pushService.connCtrl = ConnCtrl.getInstance();
				// The send is queued on ConnCtrl's worker thread and dropped there if no
				// connection is open when it runs.
				pushService.connCtrl.send(PushClientService.getMessageRequest.toByteArray());
				if (pushService.scheduleTimer != null) {
					pushService.scheduleTimer.cancel();
					pushService.scheduleTimer = null;
				}
			}

		} catch (JSONException jsonexception) {
			jsonexception.printStackTrace();
		}
	}
}
