/*
 * A TimerTask that carries one message's JSON and passes it to handleDelayedMessage when the timer
 * fires.
 */
package com.welvaren.push;

import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a message whose show_time has come.
 */
class DelayedMessageTask extends TimerTask {

	final PushClientService pushService;
	final JSONObject msgJson;

	DelayedMessageTask(PushClientService pushclientservice, JSONObject json) {
		super();
		pushService = pushclientservice;
		msgJson = json;
	}

	public void run() {
		try {
			pushService.handleDelayedMessage(msgJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
