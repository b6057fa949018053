/*
 * Feeds hand-built server responses straight to ConnectReceiveListener, with no socket, and checks
 * the notifications and broadcasts that result. The service is created stopped so that no
 * connection interferes. appId is fixed so that it matches the messages' ";1001" suffix and the
 * expected broadcast action.
 */
package com.welvaren.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.google.protobuf.ByteString;
import com.push.sdk.SdkService;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private PushClientService handler;

	@Before
	public void setUp() throws Exception {
		// Stopped, the service opens no connection
		app.getSharedPreferences("UserInfo", Context.MODE_MULTI_PROCESS).edit().putBoolean("stopFlag", true).commit();
		// handler reads SdkService's private field through reflection.
		handler = ServerTest.handler(Robolectric.buildService(SdkService.class).create().get());
		PushClientService.appId = "1001";
	}

	private void receive(String... msgs) {
		// Every response also carries get_message_interval as a key/value pair.
		PushResponse.ResponseMessage.Builder response = PushResponse.ResponseMessage.newBuilder()
				.addKvPair(Common.makeParameter("get_message_interval", "2"));
		for (String msg : msgs)
			response.addMsg(ByteString.copyFromUtf8(msg));
		byte[] data = response.build().toByteArray();
		new ConnectReceiveListener(handler).onReceive(data, 0, data.length);
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	// The package that a click on the notification launches
	private String packageOf(int index) {
		// Reads the intent saved inside the notification's PendingIntent.
		return shadowOf(notifications().get(index).contentIntent).getSavedIntent().getStringExtra("package_name");
	}

	/**
	 * The description contains an HTML line break. more is inserted inside the JSON object, so it
	 * must begin with a comma.
	 */
	static String msg(String id, String op, String more) {
		return "{\"id\":\"" + id + "\",\"title\":\"T" + id + "\",\"description\":\"a<br />b;1001\",\"trigger_operation\":\""
				+ op + "\",\"push_type\":\"1\",\"url\":\"http://news\"" + more + "}";
	}

	@Test
	public void messagesBecomeOneNotificationEachAndBroadcasts() {
		// Six messages, among them a repeated id 7 and an id 8 whose expire_time was a minute ago,
		// are expected to yield only two notifications, the second of which opens
		// com.example.game.
		receive(msg("7", "open_url", ""), msg("7", "open_url", ""), msg("8", "open_url",
				",\"expire_time\":" + (System.currentTimeMillis() / 1000 - 60)),
				msg("9", "payload", ""), msg("10", "update", ""), msg("12", "open_app", ",\"package_name\":\"com.example.game\""));
		assertEquals(5000, handler.messageInterval);
		assertEquals(2, notifications().size());
		// The shown text has the HTML break turned into a newline, while the payload broadcast
		// keeps the raw description.
		assertEquals("a\nb;1001", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("com.example.game", packageOf(1));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The first broadcast's action is the app's package name plus ".action." plus the appId.
		assertEquals(app.getPackageName() + ".action.1001", sent.get(0).getAction());
		assertEquals("a<br />b;1001", sent.get(0).getStringExtra("payLoadMsg"));
		assertEquals("com.push.PUSH_BASE", sent.get(1).getAction());
		assertEquals("1001", sent.get(1).getStringExtra("appid"));
	}

	@Test
	public void showTimeDelaysTheNotification() throws Exception {
		// show_time is two seconds ahead, given in epoch seconds.
		receive(msg("11", "open_app", ",\"package_name\":\"com.example.game\",\"show_time\":" + (System.currentTimeMillis() / 1000 + 2)));
		assertEquals(0, notifications().size());
		// waitFor pumps the main looper until the delayed task has shown the notification, for at
		// most 20 s.
		ServerTest.waitFor(() -> notifications().size() == 1);
		assertEquals("com.example.game", packageOf(0));
	}

	@Test
	public void pkgListJoinsThePackagesWithSdkReceivers() {
		// Registers two packages with receivers for the SDK action; the expected list joins them
		// with ';' in resolve order.
		for (String pkg : new String[] { "com.a", "com.b" }) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = pkg;
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.welvaren.sdk.action.SDK_RECEIVER"), info);
		}
		assertEquals("com.a;com.b", PushClientService.getPkgList(app));
	}
}
