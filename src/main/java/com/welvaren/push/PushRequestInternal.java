package com.welvaren.push;

import com.google.protobuf.fh;

/**
 * Has no state or methods. The constructor only calls super.
 */
final class PushRequestInternal implements fh {
	PushRequestInternal() {
		super();
	}
}
