/*
 * Stand-in for xUtils' request callback (obfuscated name, not served by any registry).
 */
package com.lidroid.xutils.c.a;

/**
 * Lacks xUtils' onStart, onLoading and onCancelled.
 */
public abstract class d {

	public abstract void onSuccess(com.lidroid.xutils.c.h responseInfo);

	public abstract void onFailure(com.lidroid.xutils.b.b error, String msg);
}
