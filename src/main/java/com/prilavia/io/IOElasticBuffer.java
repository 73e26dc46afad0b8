package com.prilavia.io;

/**
 * A length of bytes held in one backing buffer that is replaced by a larger one as the length grows.
 */
public final class IOElasticBuffer {
	private IOBuffer backing;
	private int length;

	private IOElasticBuffer(int capacity) {
		this.backing = IOBuffer.create(capacity);
	}

	public static IOElasticBuffer create(int capacity) {
		return new IOElasticBuffer(capacity);
	}

	public final int getLength() {
		return length;
	}

	/**
	 * Sets the length, first moving the bytes to a larger backing buffer when the current one is too small.
	 */
	public final void setLength(int length) {
		int capacity = backing == null ? 0 : backing.getCapacity();
		if (length > capacity) {
			IOBuffer larger = IOBuffer.create(IOBuffer.slabSize(Math.max(length, capacity * 2)));
			if (backing != null) {
				IOBuffer.copy(backing.getNativeAddress(), 0, larger.getNativeAddress(), 0, this.length);
				backing.dispose();
			}
			backing = larger;
		}
		this.length = length;
	}

	public final IOBuffer getBackingBufferUnsafe() {
		return backing;
	}

	/**
	 * Sets the length to 0; without retain the backing buffer is disposed, so the next setLength
	 * allocates exactly what it needs.
	 */
	public final void reset(boolean retain) {
		length = 0;
		if (!retain && backing != null) {
			backing.dispose();
			backing = null;
		}
	}
}
