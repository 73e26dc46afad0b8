package com.prilavia.io;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import sun.misc.Unsafe;

/**
 * A direct byte buffer of a fixed size, with its native address for bulk copies.
 */
public final class IOBuffer {
	/** Buffers are sized in whole slabs of this many bytes. */
	private static final int SLAB_SIZE = 1024;
	private static final Unsafe UNSAFE;
	private static final long ADDRESS_OFFSET;

	static {
		try {
			Field f = Unsafe.class.getDeclaredField("theUnsafe");
			f.setAccessible(true);
			UNSAFE = (Unsafe) f.get(null);
			ADDRESS_OFFSET = UNSAFE.objectFieldOffset(Buffer.class.getDeclaredField("address"));
		}
		catch (ReflectiveOperationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private ByteBuffer buffer;
	private final int length;
	private boolean noWipe;
	private boolean taken;

	private IOBuffer(int size) {
		this.buffer = ByteBuffer.allocateDirect(size);
		this.length = size;
	}

	public static IOBuffer create(int size) {
		return new IOBuffer(size);
	}

	/**
	 * Rounds size up to a whole number of slabs.
	 */
	public static int slabSize(int size) {
		return (size + SLAB_SIZE - 1) / SLAB_SIZE * SLAB_SIZE;
	}

	/**
	 * Copies len bytes between native addresses; the ranges may overlap.
	 */
	public static void copy(long srcAddr, int srcOff, long dstAddr, int dstOff, int len) {
		UNSAFE.copyMemory(srcAddr + srcOff, dstAddr + dstOff, len);
	}

	/**
	 * Keeps dispose() from zeroing the bytes.
	 */
	public final IOBuffer setNoWipe() {
		this.noWipe = true;
		return this;
	}

	/**
	 * Zeroes the bytes, unless no-wipe was set, and drops them.
	 */
	public final void dispose() {
		if (!noWipe) {
			UNSAFE.setMemory(getNativeAddress(), length, (byte) 0);
		}
		buffer = null;
	}

	/**
	 * Returns the underlying buffer as it stands, positions included.
	 */
	public final ByteBuffer getBufferUnsafe() {
		return buffer;
	}

	/**
	 * Returns the underlying buffer cleared; it must be handed back with releaseBuffer().
	 */
	public final ByteBuffer takeBuffer() {
		if (taken) {
			throw new IllegalStateException("buffer already taken");
		}
		taken = true;
		buffer.clear();
		return buffer;
	}

	public final void releaseBuffer() {
		taken = false;
	}

	public final int getLength() {
		return length;
	}

	public final int getCapacity() {
		return length;
	}

	public final long getNativeAddress() {
		return UNSAFE.getLong(buffer, ADDRESS_OFFSET);
	}
}
