/*
 * Stand-in for xUtils' request parameters (obfuscated name, not served by any registry): query
 * parameters whose values the caller has URL-encoded.
 */
package com.lidroid.xutils.c;

public class f {

	private final StringBuilder query = new StringBuilder();

	/**
	 * The value is appended unencoded; xUtils encodes it.
	 */
	public void a(String name, String value) {
		if (query.length() > 0)
			query.append('&');
		query.append(name).append('=').append(value);
	}

	/**
	 * The query string, as name=value pairs joined by &amp;.
	 */
	public String b() {
		return query.toString();
	}
}
