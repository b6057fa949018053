/*
 * Records each socket state transition on the push service and starts or stops the heartbeat and
 * reconnects based on it.
 */
package com.welvaren.push;

class StatusChangeListener implements ConnCtrl.OnStatusChangedListener {

	final PushClientService pushService;

	StatusChangeListener(PushClientService Service) {
		super();
		pushService = Service;
	}

	public void onStatusChanged(int state, String msg) {
		// lastState keeps the previous state, so the pair describes this transition.
		pushService.lastState = pushService.state;
		pushService.state = state;
		LogUtil.i("PUSH SDK", "====OnStatusChanged====");
		LogUtil.i("PUSH SDK", "Socket state changed from : " + pushService.lastState
				+ " to : " + pushService.state + " msg : " + msg);
		// State 3 starts the heartbeat and resets the reconnect counters. Any other state stops a
		// running heartbeat.
		if (pushService.state == 3) {
			pushService.startHeartbeat();
			pushService.reconnectCount = 0;
			pushService.reconnectDelay = 0;
		} else if (pushService.heartbeatTimer != null) {
			pushService.heartbeatTimer.cancel();
			pushService.heartbeatTimer = null;
			LogUtil.i("HeartBeat", "---------Stop HeartBeat----------");
		}
		// Only the transitions 3 to 5, 2 to 4 and 5 to 4 reconnect, and only while the connection
		// is enabled and the service is not stopped.
		if ((pushService.lastState == 3 && state == 5)
				|| (pushService.lastState == 2 && state == 4)
				|| (pushService.lastState == 5 && state == 4))
			if (PushClientService.connectEnabled && !PushClientService.stopped)
				pushService.reconnect();
		// With the connection enabled, a pending poll timer is cancelled so it does not reopen the
		// connection.
		if (PushClientService.connectEnabled && pushService.connectTimer != null) {
			pushService.connectTimer.cancel();
			pushService.connectTimer = null;
		}
	}
}
