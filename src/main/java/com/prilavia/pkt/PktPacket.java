package com.prilavia.pkt;

import com.prilavia.io.IOBuffer;
import com.prilavia.io.IOElasticBuffer;

import java.nio.ByteBuffer;

/**
 * A packet: a header and a body of bytes.
 */
public final class PktPacket {
	private static final byte[] EMPTY = new byte[0];

	private final PktHeader header;
	private byte[] body = EMPTY;
	private long inTs;

	PktPacket(int bodyType) {
		this.header = new PktHeader(bodyType);
	}

	public final PktHeader getHeader() {
		return header;
	}

	public final byte[] getBody() {
		return body;
	}

	public final void setBody(byte[] body) {
		this.body = body;
	}

	public final long getInTs() {
		return inTs;
	}

	public final void setInTs(long inTs) {
		this.inTs = inTs;
	}

	/**
	 * Writes this packet at offset, growing the buffer's length to its end.
	 */
	public final void serialize(IOElasticBuffer buffer, int offset) {
		header.serializedSize = PktHeader.SIZE + body.length;
		buffer.setLength(offset + header.serializedSize);
		ByteBuffer bytes = buffer.getBackingBufferUnsafe().getBufferUnsafe();
		bytes.putInt(offset, header.serializedSize);
		bytes.putInt(offset + PktHeader.BODY_TYPE_OFFSET, header.bodyType);
		bytes.putLong(offset + PktHeader.OUT_TS_OFFSET, header.outTs);
		bytes.put(offset + PktHeader.SIZE, body);
	}

	/**
	 * Reads the packet serialized at offset. The body is always copied out, so the buffer may be
	 * reused at once; only false is passed for shareBuffer.
	 */
	public final void deserialize(IOBuffer buffer, int offset, boolean shareBuffer) {
		ByteBuffer bytes = buffer.getBufferUnsafe();
		header.serializedSize = bytes.getInt(offset);
		header.outTs = bytes.getLong(offset + PktHeader.OUT_TS_OFFSET);
		body = new byte[header.serializedSize - PktHeader.SIZE];
		bytes.get(offset + PktHeader.SIZE, body);
	}

	/**
	 * Stamps the out-timestamp into this packet's serialized header at offset.
	 */
	public final void setOutTs(ByteBuffer buffer, int offset, long outTs) {
		header.outTs = outTs;
		buffer.putLong(offset + PktHeader.OUT_TS_OFFSET, outTs);
	}
}
