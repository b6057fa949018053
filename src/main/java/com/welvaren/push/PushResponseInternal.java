package com.welvaren.push;

import com.google.protobuf.fh;

/**
 * Has no state or methods. The constructor only calls super.
 */
final class PushResponseInternal implements fh {
	PushResponseInternal() {
		super();
	}
}
