/*
 * Base class for a service's worker. The defaults do nothing, keep the service sticky and refuse
 * rebinds, and subclasses must supply onBind.
 */
package com.welvaren.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.push.sdk.SdkService;

/**
 * Does the work of an Android Service: the hosting service hands it each lifecycle call.
 */
public abstract class ServiceHandler {

	public ServiceHandler(Service service) {
		super();
	}

	/**
	 * The explicit intent that starts SdkService, with the given action.
	 */
	public static Intent newServiceIntent(Context context, String action) {
		// The intent names its class explicitly, so it reaches SdkService in this app whatever
		// action it carries.
		Intent intent = new Intent(context, SdkService.class);
		intent.setAction(action);
		return intent;
	}

	public void onCreate() {
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		// The push service is restarted by the system after it is killed
		return Service.START_STICKY;
	}

	public abstract IBinder onBind(Intent intent);

	public boolean onUnbind(Intent intent) {
		// Returning false tells Android not to call onRebind for later binds.
		return false;
	}

	public void onDestroy() {
	}
}
