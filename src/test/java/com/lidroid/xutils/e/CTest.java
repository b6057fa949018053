/*
 * Expects c to prefix each message with c.a and the calling frame. Once c.b is false, c.a calls
 * should no longer reach the logger, while c.b calls still reach the logger's second method.
 */
package com.lidroid.xutils.e;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CTest {

	@Test
	public void logsUnderTheCallersFrameToTheCustomLogger() {
		final List<String> got = new ArrayList<String>();
		c.h = new d() {
			public void a(String tag, String msg) {
				got.add(tag + " " + msg);
			}

			public void a(String tag, String msg, Throwable t) {
			}

			public void a(String tag, Throwable t) {
			}

			public void b(String tag, String msg) {
				got.add("error " + tag + " " + msg);
			}
		};
		c.a = "app";
		// The expected line number is that of the next line, where c.a("hello") is called.
		int line = new Throwable().getStackTrace()[0].getLineNumber() + 1;
		c.a("hello");
		c.b = false;
		c.a("off");
		c.b("bad");
		assertEquals("app:CTest.logsUnderTheCallersFrameToTheCustomLogger(L:" + line + ") hello", got.get(0));
		// Only hello and bad are recorded, because off never reaches the logger.
		assertEquals(2, got.size());
		assertEquals(true, got.get(1).startsWith("error app:CTest."));
	}
}
