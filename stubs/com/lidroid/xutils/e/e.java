/*
 * Stand-in for xUtils' stack helper (obfuscated name, not served by any registry).
 */
package com.lidroid.xutils.e;

public class e {

	/**
	 * The frame of the code that called a logging method of c, which called this.
	 */
	public static StackTraceElement a() {
		// 0 getStackTrace, 1 this method, 2 the method of c, 3 its caller
		return Thread.currentThread().getStackTrace()[3];
	}
}
