/*
 * On each firing it builds a ConnectTimerTask around a new ConnectReceiveListener for the service
 * and calls its run directly on the timer thread.
 */
package com.welvaren.push;

import java.util.TimerTask;

/**
 * Opens the lost connection again and asks for messages, as the timed reconnect does.
 */
class ReconnectTask extends TimerTask {

	final PushClientService pushService;

	ReconnectTask(PushClientService pushclientservice) {
		super();
		pushService = pushclientservice;
	}

	public void run() {
		new ConnectTimerTask(new ConnectReceiveListener(pushService)).run();
	}
}
