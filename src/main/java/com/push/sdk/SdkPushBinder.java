/*
 * Exposes two PushClientService operations to a client bound in the same process. Each call is
 * forwarded unchanged and its result returned, and the binder keeps no state of its own.
 */
package com.push.sdk;

import android.os.Binder;

import com.welvaren.push.PushClientService;

/**
 * What a bound game reaches of the running push service.
 */
public class SdkPushBinder extends Binder {

	private final PushClientService pushService;

	SdkPushBinder(PushClientService pushService) {
		this.pushService = pushService;
	}

	public void pushMessageToFamily(String kingdomId, String familyId, String subtype, String message, String id, String type) {
		pushService.pushMessageToFamily(kingdomId, familyId, subtype, message, id, type);
	}

	public boolean SetKeepAliveFlag(boolean aliveFlag) {
		return pushService.SetKeepAliveFlag(aliveFlag);
	}
}
