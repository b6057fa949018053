/*
 * Stand-in for xUtils' HTTP method (obfuscated name, not served by any registry).
 */
package com.lidroid.xutils.c.b;

public enum d {
	/**
	 * Only GET here; xUtils has more methods.
	 */
	GET
}
