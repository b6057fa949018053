/*
 * Pins down what PushManager keeps in the UserInfo preferences and which intents it starts,
 * checking both through Robolectric's record of started services.
 */
package com.welvaren.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lanvelor.push.manager.PushManager;
import com.push.sdk.SdkService;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("UserInfo", Context.MODE_MULTI_PROCESS);

	@Test
	public void startStoresUserInfoAndStartsTheServiceUnlessUidIsEmpty() {
		PushManager.initFLog(app, true);
		// An int appid is stored as the text "1001".
		PushManager.startPushService(app, "", 1001, "1.2", "u1", "f1");
		assertEquals("1001", prefs.getString("APPID", null));
		assertEquals("f1", prefs.getString("FAMILY", null));
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(SdkService.class.getName(), intent.getComponent().getClassName());
		assertEquals("u1", intent.getStringExtra("UID"));
		assertFalse(intent.getBooleanExtra("flogFlag", true));
		// The String overload replaces the stored user info.
		PushManager.startPushService(app, "", "abc", "1.3", "u2", "f2");
		assertEquals("u2", prefs.getString("UID", null));
		shadowOf(app).clearStartedServices();
		// A uid of "NULL" counts as empty: nothing is started, and the stored APPID stays "abc".
		PushManager.startPushService(app, "", 1002, "1.4", "NULL", "f3");
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals("abc", prefs.getString("APPID", null));
	}

	@Test
	public void stopIsSentOncePerStart() {
		PushManager.startPushService(app, "", 1001, "1", "u1", "f1");
		shadowOf(app).clearStartedServices();
		PushManager.stopPushService(app);
		PushManager.stopPushService(app);
		// Two stop calls after one start send only one intent, and that intent carries stopFlag.
		assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("stopFlag", false));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void tagsAreStoredOnceByNameAndReloadedOnStart() {
		PushManager.startPushService(app, "", 1001, "1", "u1", "f1");
		PushManager.SetTag("lv", "3");
		PushManager.SetTag("vip", "1");
		PushManager.SetTag("lv", "4");
		// Tag names are kept once each, in the order first set, joined with ';'. Setting lv again
		// changes only its value.
		assertEquals("lv;vip;", prefs.getString("TAGNAME", null));
		// Starting again reloads the tag values, so the later lv value 4 is the one returned.
		PushManager.startPushService(app, "", 1001, "1", "u1", "f1");
		HashMap<String, String> expected = new HashMap<String, String>();
		expected.put("lv", "4");
		expected.put("vip", "1");
		assertEquals(expected, PushManager.getTag());
	}

	@Test
	public void readersKeepTheStartValuesOrRereadPrefs() {
		prefs.edit().putString("APPUID", "d1").commit();
		PushManager.startPushService(app, "", 1001, "1.5", "u1", "f1");
		// The preferences are overwritten after start to tell apart values held from the start and
		// values read again.
		prefs.edit().putString("APPID", "9").putString("APPUID", "d2").putString("UID", "u2").commit();
		// The appid, did and game version are the values captured at start, while the uid is read
		// again from the preferences.
		assertEquals("1001", PushManager.GetAppId(app));
		assertEquals("d1", PushManager.GetAppUid(app));
		assertEquals("u2", PushManager.GetUid(app));
		assertEquals("1.5", PushManager.GetGameVersion(app));
		// A string of spaces counts as empty, but "0" does not.
		assertTrue(PushManager.isEmpty(" "));
		assertFalse(PushManager.isEmpty("0"));
	}
}
