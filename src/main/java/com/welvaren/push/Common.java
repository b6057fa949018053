/*
 * Converts between plain strings and the protobuf key/value Parameter, whose key and value are
 * held as UTF-8 byte strings.
 */
package com.welvaren.push;

import com.google.protobuf.ByteString;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Common {

	static Type.Parameter makeParameter(String key, String val) {
		return Type.Parameter.newBuilder().setKey(ByteString.copyFromUtf8(key))
				.setVal(ByteString.copyFromUtf8(val)).build();
	}

	/**
	 * A key repeated in the list keeps the value of its last occurrence, and an empty list gives
	 * an empty map.
	 */
	static Map<String, String> kvPairAsMap(List<Type.Parameter> kvPairs) {
		Map<String, String> map = new HashMap<String, String>();
		for (Type.Parameter para : kvPairs) {
			map.put(para.getKey().toStringUtf8(), para.getVal().toStringUtf8());
		}
		return map;
	}
}
