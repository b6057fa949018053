/*
 * Subclasses call these methods first, so each answer or error is logged before their own
 * handling. When this class is used on its own, the log line is the whole handling.
 */
package com.welvaren.push;

/**
 * Base of the SDK's HTTP callbacks: logs each answer before the subclass handles it.
 */
class RequestCallBackLogin extends com.lidroid.xutils.c.a.d {

	@Override
	public void onSuccess(com.lidroid.xutils.c.h responseInfo) {
		LogUtil.i("PUSH SDK", "HTTP response : " + responseInfo.a);
	}

	@Override
	public void onFailure(com.lidroid.xutils.b.b error, String msg) {
		LogUtil.w("PUSH SDK", "HTTP error : " + msg);
	}
}
