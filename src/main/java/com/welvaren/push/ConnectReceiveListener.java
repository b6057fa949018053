/*
 * Parses each received frame as a push response and decides whether the long-lived connection
 * stays open or switches to timed polling. When the connection is disabled, the shared ConnCtrl is
 * closed and a ConnectTimerTask is scheduled to reopen it after messageInterval milliseconds.
 */
package com.welvaren.push;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Map;
import java.util.Timer;

class ConnectReceiveListener implements ConnCtrl.OnReceiveListener {

	final PushClientService pushService;

	ConnectReceiveListener(PushClientService pushclientservice) {
		super();
		pushService = pushclientservice;
	}

	public void onReceive(byte data[], int offset, int length) {
		try {
			PushResponse.ResponseMessage responsemessage = PushResponse.ResponseMessage
					.parseFrom(data);
			LogUtil.i("PUSH SDK", (new StringBuilder()).append("onReceive msg : ").append(responsemessage).toString());
			int cmdNumber = responsemessage.getCmd().getNumber();
			// Heartbeat replies leave connectEnabled unchanged. Every other reply sets it from its
			// will-disconnect field, so the server decides whether the connection is kept.
			if (cmdNumber != PushRequest.RequestMessage.RequestCmd.CMD_HEART_BEAT_VALUE) {
				PushClientService.connectEnabled = !responsemessage.getWillDisconnect();
			}
			LogUtil.i("PUSH SDK", (new StringBuilder()).append("keepAliveFlag : ").append(PushClientService.connectEnabled).toString());
			// Only get-message replies are handed to the service for processing. Other commands
			// only update flags and addresses.
			if (cmdNumber == PushRequest.RequestMessage.RequestCmd.CMD_GET_MESSAGE_VALUE)
				pushService.handleResponse(responsemessage);
			Map<String, String> map = Common.kvPairAsMap(responsemessage.getKvPairList());
			map.get("sub_server_addr");
			PushClientService.rerouteAddr = map.get("reroute_addr");
			// A reroute address replaces the server host and ends the keep-alive connection
			if (!PushClientService.isEmpty(PushClientService.rerouteAddr)) {
				PushClientService.connectEnabled = false;
				PushClientService.serverHost = PushClientService.rerouteAddr;
				PushClientService.rerouteAddr = null;
			}
			if (!PushClientService.connectEnabled) {
				String s = map.get("get_message_interval");
				if (!PushClientService.isEmpty(s))
					pushService.messageInterval = Integer.parseInt(s) * 1000 <= 5000 ? 5000 : Integer.parseInt(s) * 1000;
				pushService.connCtrl = ConnCtrl.getInstance();
				pushService.connCtrl.close();
				// The earlier timer is cancelled first, so its pending reconnect does not fire
				// alongside the new one.
				if (pushService.connectTimer != null) {
					pushService.connectTimer.cancel();
					pushService.connectTimer = null;
				}
				pushService.connectTimer = new Timer();
				pushService.connectTimer.schedule(new ConnectTimerTask(this),
						pushService.messageInterval);
			}
		} catch (InvalidProtocolBufferException invalidprotocolbufferexception) {
			invalidprotocolbufferexception.printStackTrace();
		}
	}
}
