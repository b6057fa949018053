/*
 * Plays the part of the Android system around the SDK. create wires SdkService and its binder into
 * Robolectric, run starts the push service through PushManager, and pump repeatedly delivers
 * started-service intents, runs the main looper and records every activity, broadcast and
 * notification the SDK produced. create must run first because pump uses the static service.
 * ServerTest reuses both methods and waits on printed.
 */
package com.welvaren.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lanvelor.push.manager.PushManager;
import com.push.sdk.SdkService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The start: a game hosting the SDK, with Robolectric as the Android that hosts it elsewhere. It
 * starts the push service against the stand-in server on this machine, hands every intent the SDK
 * starts to SdkService, clicks each notification, and prints what the SDK shows. Run by README:
 * mvn -q test -Dtest=ExampleHost -Dappid=1001 -Duid=player1 -Dversion=1.0 -Dfamily=f1 -Dseconds=60
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

	/**
	 * Static so that ServerTest can reach the same service and destroy it.
	 */
	static ServiceController<SdkService> service;
	private static int startId = 0;
	/**
	 * Index of the first broadcast not yet printed, because getBroadcastIntents returns the whole
	 * history each time.
	 */
	private static int broadcasts = 0;
	// What the host has printed
	static final List<String> printed = new ArrayList<String>();
	/**
	 * Notifications are compared by identity, so each one is printed and clicked exactly once even
	 * if two are equal.
	 */
	private static final Set<Notification> shown = Collections.newSetFromMap(new IdentityHashMap<Notification, Boolean>());

	@Test
	public void run() throws Exception {
		// The ports come from system properties, with 4800 for TCP and 4801 for HTTP when the
		// properties are unset.
		create(Integer.getInteger("tcpPort", 4800), Integer.getInteger("httpPort", 4801));
		PushManager.startPushService(RuntimeEnvironment.getApplication(), "", System.getProperty("appid", "1001"),
				System.getProperty("version", "1.0"), System.getProperty("uid", "player1"), System.getProperty("family", "f1"));
		// seconds defaults to 60, so the loop runs for 60000 ms and pumps about every 100 ms.
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 60);
		while (System.currentTimeMillis() < end) {
			pump();
			Thread.sleep(100);
		}
		service.destroy();
	}

	/**
	 * Points the SDK at the stand-in server on this machine, creates SdkService as Android would
	 * and hands its binder to the shadow application, for bindService to pass on.
	 */
	static void create(int tcpPort, int httpPort) {
		PushClientService.serverHost = "127.0.0.1";
		PushClientService.serverPort = tcpPort;
		InfoManager.serverAddr = "http://127.0.0.1:" + httpPort + "/push";
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = ServiceHandler.newServiceIntent(app, "start");
		service = Robolectric.buildService(SdkService.class, intent).create();
		// The service's own binder is registered here, so a bindService call from PushManager
		// delivers exactly this object.
		shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.get().onBind(intent));
		// Reset so that a second create in the same JVM starts with no printed lines and counts
		// broadcasts from zero.
		broadcasts = 0;
		printed.clear();
	}

	/**
	 * Hands the started intents to SdkService, runs the main looper, and prints the activities,
	 * broadcasts and notifications that came of it, clicking each notification.
	 */
	static void pump() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication shadowApp = shadowOf(app);
		// last holds the previous intent so that the same object listed twice in a row is
		// delivered only once; startId rises by one with each delivery.
		for (Intent intent, last = null; (intent = shadowApp.getNextStartedService()) != null; last = intent) {
			// Robolectric lists the intent of bindService as started too, right after startService
			if (intent != last)
				service.withIntent(intent).startCommand(0, ++startId);
		}
		// Runs everything posted to the main thread, including ConnCtrl's status reports and
		// received messages.
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowApp.getNextStartedActivity()) != null;)
			print("activity: " + intent.getAction() + " " + intent.getDataString());
		List<Intent> sent = shadowApp.getBroadcastIntents();
		for (; broadcasts < sent.size(); broadcasts++)
			print("broadcast: " + sent.get(broadcasts).getAction() + " " + sent.get(broadcasts).getExtras());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			if (shown.add(n)) {
				print("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
						+ n.extras.getCharSequence(Notification.EXTRA_TEXT));
				if (n.contentIntent != null)
					n.contentIntent.send();
			}
		}
	}

	private static void print(String line) {
		printed.add(line);
		System.out.println(line);
	}
}
