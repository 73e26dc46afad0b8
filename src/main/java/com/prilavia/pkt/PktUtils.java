package com.prilavia.pkt;

import com.prilavia.trace.Tracer;

import java.nio.ByteBuffer;

/**
 * Packet utilities.
 */
public final class PktUtils {
	private PktUtils() {
	}

	/**
	 * Logs the message, the failure and the bytes from start to end in hex, at SEVERE.
	 */
	public static void dumpCorruptedSerializedPacket(String message, ByteBuffer buffer, int start, int end, Exception ex, Tracer tracer) {
		StringBuilder dump = new StringBuilder(message).append(" [").append(ex).append("] bytes ").append(start).append("..").append(end).append(':');
		for (int i = start; i < end; i++) {
			dump.append(String.format(" %02x", buffer.get(i)));
		}
		tracer.log(dump.toString(), Tracer.Level.SEVERE);
	}
}
