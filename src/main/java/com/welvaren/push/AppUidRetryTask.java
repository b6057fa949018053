/*
 * Timer task whose run calls requestDid on the push service reached through its callback.
 */
package com.welvaren.push;

import java.util.TimerTask;

class AppUidRetryTask extends TimerTask {

	final AppUidCallback appUidCallback;

	AppUidRetryTask(AppUidCallback callback) {
		super();
		appUidCallback = callback;
	}

	public void run() {
		appUidCallback.pushService.requestDid();
	}
}
