package com.prilavia.util;

import java.nio.ByteBuffer;

/**
 * Byte buffer utilities.
 */
public final class UtlBuffer {
	private UtlBuffer() {
	}

	/**
	 * Copies len bytes from src at srcOff to dst at dstOff, leaving both positions untouched.
	 */
	public static void copy(ByteBuffer src, int srcOff, ByteBuffer dst, int dstOff, int len) {
		dst.put(dstOff, src, srcOff, len);
	}
}
