/*
 * Android entry point that owns one PushClientService and one SdkPushBinder over it. Both are
 * created together in onCreate and are handed every lifecycle call afterward.
 */
package com.push.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.welvaren.push.PushClientService;

/**
 * The SDK's Android service: PushClientService does its work.
 */
public class SdkService extends Service {

	private PushClientService handler;
	private SdkPushBinder binder;

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new PushClientService(this);
		// The binder must exist before the handler's onCreate runs, and both must exist before any
		// onBind, which returns this same binder every time.
		binder = new SdkPushBinder(handler);
		handler.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return handler.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The handler's own onBind result is ignored, so clients always receive the SdkPushBinder.
		handler.onBind(intent);
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return handler.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		handler.onDestroy();
		super.onDestroy();
	}
}
