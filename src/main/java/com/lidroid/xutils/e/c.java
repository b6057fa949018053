/*
 * Logging helper that tags each message with the caller's simple class name, method and line. Each
 * public method checks its own boolean switch, builds the tag from the StackTraceElement that
 * e.a() returns, then passes it to h when h is non-null, otherwise to android.util.Log at debug,
 * error or warn level.
 */
package com.lidroid.xutils.e;

import android.text.TextUtils;
import android.util.Log;

public class c {

	/**
	 * When non-empty, it is prepended to every tag with a colon.
	 */
	public static String a = "";

	public static boolean b = true;
	public static boolean c = true;
	public static boolean d = true;
	public static boolean e_2 = true;
	public static boolean f = true;
	public static boolean g = true;

	public static d h;


	private static String a(StackTraceElement log) {
		String fullClassName = log.getClassName();
		// lastIndexOf returns -1 for a name without a dot, so the +1 keeps the whole name.
		String className = fullClassName.substring(fullClassName
				.lastIndexOf(".") + 1);
		String methodName = log.getMethodName();
		int lineNumber = log.getLineNumber();

		String tag = String.format("%s.%s(L:%d)", className, methodName,
				lineNumber);

		if (!TextUtils.isEmpty(a)) {
			tag = a + ":" + tag;
		}

		return tag;
	}

	public static void a(String msg){
		if (b){
			StackTraceElement log = e.a();
			String tag = a(log);
			if (h != null){
				h.a(tag, msg);
			}else{
				Log.d(tag, msg);
			}
		}
	}

	public static void a(String msg, Throwable t){
		// Gated by c, the same switch as b(String), so one flag controls both error-level paths.
		if (c){
			StackTraceElement log = e.a();
			String tag = a(log);
			if (h != null){
				h.a(tag, msg, t);
			}else{
				Log.e(tag, msg, t);
			}
		}
	}

	public static void a(Throwable t){
		// Gated by f; logs at warn level with the throwable only and no message.
		if (f){
			StackTraceElement log = e.a();
			String tag = a(log);
			if (h != null){
				h.a(tag, t);
			}else{
				Log.w(tag, t);
			}
		}
	}

	public static void b(String msg){
		if (c){
			StackTraceElement log = e.a();
			String tag = a(log);
			if (h != null){
				h.b(tag, msg);
			}else{
				Log.e(tag, msg);
			}
		}
	}
}
