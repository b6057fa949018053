/*
 * Stand-in for xUtils' HTTP response (obfuscated name, not served by any registry).
 */
package com.lidroid.xutils.c;

public class h {

	// The body of the answer
	public final Object a;

	/**
	 * Keeps only the body, unlike xUtils' ResponseInfo.
	 */
	public h(Object body) {
		a = body;
	}
}
