/*
 * Stand-in for xUtils' custom logger (obfuscated name, not served by any registry): what
 * com.lidroid.xutils.e.c hands its messages to when one is set.
 */
package com.lidroid.xutils.e;

public interface d {

	void a(String tag, String msg);

	void a(String tag, String msg, Throwable t);

	void a(String tag, Throwable t);

	void b(String tag, String msg);
}
