package com.welvaren.push;

import com.google.protobuf.dq;
import com.google.protobuf.dr;
import com.google.protobuf.eb;

final class PushResponseDescriptorSetter implements dr {

	/**
	 * The only effect is the static assignment, and null is always returned.
	 */
	public eb a(dq descriptor) {
		com.welvaren.push.PushResponse.c = descriptor;
		return null;
	}
}
