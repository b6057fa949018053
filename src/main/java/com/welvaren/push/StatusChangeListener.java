package com.welvaren.push;

class StatusChangeListener implements ConnCtrl.OnStatusChangedListener {

	final PushClientService pushService;

	StatusChangeListener(PushClientService Service) {
		super();
		pushService = Service;
	}

	/**
	 * Tracks socket state changes. It drives the heartbeat, reconnects on the listed transitions,
	 * and drops pending timed reconnects.
	 */
	public void onStatusChanged(int i, String s) {
		// lastError takes the previous state and retries the new one, so the pair describes this
		// transition.
		pushService.lastError = pushService.retries;
		pushService.retries = i;
		LogUtil.i("PUSH SDK", "====OnStatusChanged====");
		LogUtil.i("PUSH SDK", (new StringBuilder())
				.append("Socket state changed from : ").append(pushService.lastError)
				.append(" to : ").append(pushService.retries).append(" msg : ")
				.append(s).toString());
		// State 3 starts the heartbeat and resets the reconnect counters. Any other state stops
		// it.
		if (pushService.retries == 3) {
			pushService.startHeartbeat();
			pushService.reconnectCount = 0;
			pushService.reconnectDelay = 0;
		} else if (pushService.heartbeatTimer != null) {
			pushService.heartbeatTimer.cancel();
			pushService.heartbeatTimer = null;
			LogUtil.i("HeartBeat", "---------Stop HeartBeat----------");
		}
		// Reconnects only on these three transitions, and only while keep-alive is on and the
		// service is not stopped.
		if ((pushService.lastError == 3 && i == 5)
				|| (pushService.lastError == 2 && i == 4)
				|| (pushService.lastError == 5 && i == 4))
			if (PushClientService.connectEnabled && !PushClientService.stopped)
				pushService.reconnect();
		// While keep-alive is on, a pending timed reconnect is dropped.
		if (PushClientService.connectEnabled && pushService.connectTimer != null) {
			pushService.connectTimer.cancel();
			pushService.connectTimer = null;
		}
	}
}
