/*
 * Each run builds a fresh heartbeat request and queues it on the shared connection, which drops it
 * if no connection is open.
 */
package com.welvaren.push;

import java.util.TimerTask;

class HeartbeatTask extends TimerTask {

	final PushClientService pushService;

	HeartbeatTask(PushClientService pushclientservice) {
		super();
		pushService = pushclientservice;
	}

	public void run() {
		LogUtil.i("HeartBeat", "---------Send HeartBeat----------");
		ConnCtrl.getInstance().send(pushService.buildHeartbeatRequest().toByteArray());
	}
}
