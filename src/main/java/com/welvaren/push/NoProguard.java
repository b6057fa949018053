package com.welvaren.push;

/**
 * Marks classes whose names must be kept when the SDK is shrunk.
 */
public interface NoProguard {
}
