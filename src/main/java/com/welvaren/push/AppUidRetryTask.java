package com.welvaren.push;

import java.util.TimerTask;

/**
 * Runs on the Timer's background thread and asks for the did again.
 */
class AppUidRetryTask extends TimerTask {

	final AppUidCallback2 appUidCallback;

	AppUidRetryTask(AppUidCallback2 appuidcallback2) {
		super();
		appUidCallback = appuidcallback2;
	}

	public void run() {
		appUidCallback.pushService.requestDid();
	}
}
