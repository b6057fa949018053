/*
 * Runs the SDK against PushServer instances over real sockets and HTTP, driven through
 * ExampleHost's create and pump. Each test starts one or more servers, starts the service, and
 * then uses waitFor to pump until a condition holds. Connection state, the did, log lines and
 * broadcasts are the results the tests observe. Static PushClientService fields persist between
 * tests, so start resets connectEnabled.
 */
package com.welvaren.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lanvelor.push.manager.PushManager;
import com.push.sdk.SdkService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import pushserver.PushServer;

/**
 * The SDK in its host against the stand-in push server, through the real connection.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<PushServer> servers = new ArrayList<PushServer>();
	private PushClientService handler;

	static void waitFor(BooleanSupplier done) throws Exception {
		// Checks the condition every 50 ms for up to 20 s, pumping each time so that main-thread
		// reports and intents are processed between checks.
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(50)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ExampleHost.pump();
		}
	}

	static PushClientService handler(SdkService service) throws Exception {
		Field field = SdkService.class.getDeclaredField("handler");
		field.setAccessible(true);
		return (PushClientService) field.get(service);
	}

	/** Starts a stand-in on the address and returns its ports. */
	private int[] serve(PushServer server, String address, int tcpPort) throws Exception {
		servers.add(server);
		// In the returned array, ports[0] is the TCP port and ports[1] the HTTP port, as start
		// passes them to ExampleHost.create.
		return server.start(address, tcpPort, 0);
	}

	/** Starts a stand-in on 127.0.0.1, then the service against it, as the host does. */
	private int[] serveAndStart(PushServer server, String uid, String family) throws Exception {
		return start(serve(server, "127.0.0.1", 0), uid, family);
	}

	private int[] start(int[] ports, String uid, String family) throws Exception {
		// connectEnabled is static, and some tests leave it set to false.
		PushClientService.connectEnabled = true;
		ExampleHost.create(ports[0], ports[1]);
		handler = handler(ExampleHost.service.get());
		PushManager.startPushService(app, "", "1001", "1.0", uid, family);
		return ports;
	}

	@After
	public void tearDown() throws Exception {
		ExampleHost.service.destroy();
		for (PushServer server : servers)
			server.stop();
	}

	private int count(String log) {
		// Counts PUSH SDK log lines that contain the text, used as a signal of the service's
		// progress.
		return (int) ShadowLog.getLogsForTag("PUSH SDK").stream().filter(item -> item.msg.contains(log)).count();
	}

	private boolean notified() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size() > 0;
	}

	private static final String NEWS = ReceiveTest.msg("5", "open_url", "");

	@Test
	public void startGetsTheDidThenTheMessagesAndAClickOpensTheUrl() throws Exception {
		PushServer server = new PushServer(false, 30, null);
		server.offer(NEWS);
		serveAndStart(server, "u1", "f1");
		// The message arrived, was notified and was clicked, so pump printed the VIEW activity for
		// its URL.
		waitFor(() -> ExampleHost.printed.contains("activity: android.intent.action.VIEW http://news"));
		String did = app.getSharedPreferences("UserInfo", Context.MODE_MULTI_PROCESS).getString("APPUID", null);
		// The server keys the reported user info by the did stored as APPUID.
		waitFor(() -> server.userInfo.containsKey(did));
		assertEquals("u1", server.userInfo.get(did).get("uid"));
	}

	@Test
	public void stopAndDestroyCloseTheConnectionAndTheHeartbeat() throws Exception {
		serveAndStart(new PushServer(false, 30, null), "u1", "f1");
		// State 3 is connected, and a non-null heartbeatTimer shows that the heartbeat has been
		// scheduled.
		waitFor(() -> handler.state == 3 && handler.heartbeatTimer != null);
		PushManager.stopPushService(app);
		// Stop must close the connection by request, giving state 4, and clear the heartbeat
		// timer; destroy later must do the same.
		waitFor(() -> handler.state == 4 && handler.heartbeatTimer == null);
		PushManager.startPushService(app, "", "1001", "1.0", "u1", "f1");
		waitFor(() -> handler.state == 3);
		ExampleHost.service.destroy();
		waitFor(() -> handler.state == 4 && handler.heartbeatTimer == null);
	}

	@Test
	public void heartbeatIsAnswered() throws Exception {
		serveAndStart(new PushServer(false, 30, null), "u1", "f1");
		waitFor(() -> handler.state == 3);
		// The task is run directly instead of waiting for the heartbeat timer.
		new HeartbeatTask(handler).run();
		waitFor(() -> count("CMD_HEART_BEAT") > 0);
	}

	@Test
	public void lostConnectionIsOpenedAgain() throws Exception {
		int[] ports = serveAndStart(new PushServer(false, 30, null), "u1", "f1");
		waitFor(() -> handler.state == 3);
		// The new server listens on the same TCP port, so only a reconnect can deliver NEWS.
		servers.get(0).stop();
		PushServer again = new PushServer(false, 30, null);
		serve(again, "127.0.0.1", ports[0]);
		again.offer(NEWS);
		waitFor(this::notified);
	}

	@Test
	public void willDisconnectClosesAndAsksAgainAfterTheInterval() throws Exception {
		int[] ports = serveAndStart(new PushServer(true, 1, null), "u1", "f1");
		// The client is expected to clear connectEnabled and close the connection, which gives
		// state 4.
		waitFor(() -> !PushClientService.connectEnabled && handler.state == 4);
		long closed = System.currentTimeMillis();
		servers.get(0).stop();
		PushServer again = new PushServer(false, 30, null);
		serve(again, "127.0.0.1", ports[0]);
		again.offer(NEWS);
		waitFor(this::notified);
		// The reopen must happen no earlier than 4000 ms after the close.
		assertTrue(System.currentTimeMillis() - closed >= 4000);
	}

	@Test
	public void rerouteMovesTheConnectionToTheNewHost() throws Exception {
		PushServer moved = new PushServer(false, 30, null);
		moved.offer(NEWS);
		// The first server is constructed with the second server's address and runs on the usual
		// one; the second server listens on the same TCP port at that other address.
		int[] ports = serve(new PushServer(false, 1, "127.0.0.2"), "127.0.0.1", 0);
		serve(moved, "127.0.0.2", ports[0]);
		start(ports, "u1", "f1");
		waitFor(this::notified);
		// serverHost must end up as the second server's address.
		assertEquals("127.0.0.2", PushClientService.serverHost);
	}

	/** Starts the service as another device of the game and waits for an answer (perhaps to the device before). */
	private void become(String uid, String family) throws Exception {
		// Removing APPUID makes the next start ask for a new did, as a different device would.
		app.getSharedPreferences("UserInfo", Context.MODE_MULTI_PROCESS).edit().remove("APPUID").commit();
		// The count is taken before the start, so waitFor needs one new answer.
		int answers = count("msg count");
		PushManager.startPushService(app, "", "1001", "1.0", uid, family);
		waitFor(() -> count("msg count") > answers);
	}

	private int payloads(String text) {
		int n = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			n += text.equals(intent.getStringExtra("payLoadMsg")) ? 1 : 0;
		return n;
	}

	@Test
	public void familyMessageReachesTheOtherDevicesOfTheFamilyOnly() throws Exception {
		serveAndStart(new PushServer(false, 30, null), "a", "F");
		waitFor(() -> count("msg count") > 0);
		become("c", "G");
		become("b", "F");
		// b sends to family F. c in G must get nothing, and a, back in F, must get the message
		// exactly once.
		PushManager.pushMessageToFamily(app, "k1", "F", "chat", "hello", "7", "2");
		become("c", "G");
		assertEquals(0, payloads("hello"));
		become("a", "F");
		waitFor(() -> payloads("hello") == 1);
	}

	@Test
	public void keepAliveFlagIsSetThroughTheBinderUntilUnbound() throws Exception {
		serveAndStart(new PushServer(false, 30, null), "u1", "f1");
		waitFor(() -> PushManager.GetBinder(app) != null);
		// With a binder present, SetKeepAliveFlag reaches the service, returns true and clears
		// connectEnabled.
		assertTrue(PushManager.SetKeepAliveFlag(false));
		assertFalse(PushClientService.connectEnabled);
		PushManager.unBindService(app);
		assertNull(PushManager.GetBinder(app));
		// After unbinding there is no binder, so the call returns false.
		assertFalse(PushManager.SetKeepAliveFlag(true));
	}
}
