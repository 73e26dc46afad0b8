package com.prilavia.pkt;

import com.prilavia.io.IOBuffer;

/**
 * The header of a packet. Its wire form is 16 bytes: the int serialized size (header and body),
 * the int body type and the long out-timestamp.
 */
public final class PktHeader {
	/** The serialized size of a header. */
	public static final int SIZE = 16;
	static final int BODY_TYPE_OFFSET = 4;
	static final int OUT_TS_OFFSET = 8;

	int serializedSize;
	final int bodyType;
	long outTs;

	PktHeader(int bodyType) {
		this.bodyType = bodyType;
	}

	public final int getSerializedSize() {
		return serializedSize;
	}

	public final int getBodyType() {
		return bodyType;
	}

	public final long getOutTs() {
		return outTs;
	}

	/**
	 * Returns the serialized size of the packet at pos, or 0 while fewer than a header's bytes remain.
	 *
	 * @throws IllegalStateException if the size is smaller than a header, which only a corrupt packet has
	 */
	public static int preDeserialize(IOBuffer buffer, int pos, int remaining) {
		if (remaining < SIZE) {
			return 0;
		}
		int size = buffer.getBufferUnsafe().getInt(pos);
		if (size < SIZE) {
			throw new IllegalStateException("Corrupt packet header [serializedSize=" + size + "]");
		}
		return size;
	}

	/**
	 * Returns the body type of the serialized packet at pos.
	 */
	public static int getBodyType(IOBuffer buffer, int pos) {
		return buffer.getBufferUnsafe().getInt(pos + BODY_TYPE_OFFSET);
	}

	@Override
	public String toString() {
		return "PktHeader [serializedSize=" + serializedSize + " bodyType=" + bodyType + " outTs=" + outTs + "]";
	}
}
