/*
 * Stand-in for xUtils' HTTP exception (obfuscated name, not served by any registry).
 */
package com.lidroid.xutils.b;

/**
 * Unlike xUtils' HttpException, this holds no status code.
 */
public class b extends Exception {

	public b(Throwable cause) {
		super(cause);
	}
}
