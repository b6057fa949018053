/*
 * Runs once the poll interval has passed: it builds fresh status and receive listeners, reopens
 * the shared ConnCtrl to the current serverHost and port, then sends the get-message request.
 */
package com.welvaren.push;

import java.util.TimerTask;

class ConnectTimerTask extends TimerTask {

	final ConnectReceiveListener receiveListener;

	ConnectTimerTask(ConnectReceiveListener connectreceivelistener) {
		super();
		receiveListener = connectreceivelistener;
	}

	public void run() {
		LogUtil.i("PUSH SDK", "TIMER START");
		receiveListener.pushService.connCtrl = ConnCtrl.getInstance();
		receiveListener.pushService.connListener = new StatusChangeListener(receiveListener.pushService);

		receiveListener.pushService.receiveListener = new ConnectReceiveListener(receiveListener.pushService);
		
		receiveListener.pushService.connCtrl.open(PushClientService.serverHost, PushClientService.serverPort, receiveListener.pushService.connListener, receiveListener.pushService.receiveListener);
		
		// The request is built once and cached in a static field, so later runs re-send the same
		// message.
		if (PushClientService.getMessageRequest == null)
			PushClientService.getMessageRequest = receiveListener.pushService.buildGetMessageRequest();
		
		receiveListener.pushService.connCtrl.send(PushClientService.getMessageRequest.toByteArray());
	}
}
