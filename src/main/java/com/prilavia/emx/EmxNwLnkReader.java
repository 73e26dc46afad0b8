package com.prilavia.emx;

import com.prilavia.io.IOBuffer;
import com.prilavia.util.UtlBuffer;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A reusable component for constructing multi-threaded network link readers.
 * <p>
 * This class can be used to construct readers for network links.
 * </p>
 * <p>
 * Users must implement the Callback interface and handle data.
 * </p>
 */

public abstract class EmxNwLnkReader extends EmxObject implements Runnable {
	// Global Constant declarations
	public static final int INBUF_SIZE_DEFAULT = 8192;
	/**
	 * 131072 is 128 KiB. Starting from 8192, four doublings (16384, 32768, 65536, 131072) reach
	 * this cap.
	 */
	public static final int MAXINBUF_SIZE_DEFAULT = 131072;

	/**
	 * The callback interface used to notify the application of network communication events.
	 */
	public interface Callback {
		/**
		 * Called when source data has been read.
		 * <p>
		 * Implementations must return the number of bytes of the input buffer that were handled, between 0 and
		 * the value of length.
		 * </p>
		 * <p>
		 * Bytes not handled will be re-presented in the next call to this method (after be prepended to the next
		 * available inbound data). If the input buffer was full, the buffer will be resized automatically.
		 * </p>
		 * 
		 * @param source
		 *            The network peer source endpoint
		 * @param buffer
		 *            The input buffer
		 * @param length
		 *            The length of valid data in the input buffer
		 * @return the number of bytes of the input buffer that were handled
		 * @throws RuntimeException
		 *             on a fatal error
		 * @throws Error
		 *             on a fatal error
		 */
		public int handleReadData(EmxNwLnk source, IOBuffer buffer, int length);

		/**
		 * Called when a network link has been closed gracefully.
		 * 
		 * @param link
		 *            The closing network link
		 * @throws RuntimeException
		 *             on a fatal error
		 * @throws Error
		 *             on a fatal error
		 */
		public void handleLinkClosure(EmxNwLnk link);

		/**
		 * Called when a network link has failed.
		 * 
		 * @param link
		 *            The failing network link.
		 * @param error
		 *            The cause of communication failure.
		 * @throws RuntimeException
		 *             on a fatal error
		 * @throws Error
		 *             on a fatal error
		 */
		public void handleLinkFailure(EmxNwLnk link, Throwable error);
	}

	private int inbufSize;
	private int maxInbufSize;
	/**
	 * Holds the reading thread only while run() executes; the reference also serves as the monitor
	 * for the start handshake.
	 */
	protected final AtomicReference<Thread> runner;
	/** Set under the runner monitor once preparation has ended, whether or not it succeeded. */
	private boolean started = false;
	protected final Callback cb;
	protected volatile boolean stopped = false;

	protected EmxNwLnkReader(Callback cb) {
		if (cb == null) {
			throw new IllegalArgumentException("callback cannot be null");
		}
		this.cb = cb;
		this.runner = new AtomicReference<Thread>();
		this.inbufSize = INBUF_SIZE_DEFAULT;
		this.maxInbufSize = MAXINBUF_SIZE_DEFAULT;
	}

    /**
     * Perform read initialization - called on the read thread before it is marked as started.
     */
	protected abstract void doRunPrepare();

    /**
     * Perform the actual read.
     */
	protected abstract void doRun();

    /**
     * Unblock the read thread so that it can stop.
     */
	protected abstract void doUnblock();

	/**
	 * Returns true when data was dispatched and a fresh buffer installed. Returns false when
	 * nothing was read or an oversized message was reported as a link failure.
	 */
	protected final boolean readAndDispatch(EmxNwLnk link) throws EEmxException {
		IOBuffer iobuf = link.getReadBuffer();
		if (iobuf == null) {
			link.setReadBuffer(iobuf = IOBuffer.create(inbufSize).setNoWipe());
		}
		ByteBuffer bytebuf = iobuf.getBufferUnsafe();
		// Reads append after any carried-over bytes, so length below counts both leftover and new
		// data.
		if (link.read() > 0) {
			// if there was data, dispatch it to the read handler
			bytebuf.flip();
			int length = bytebuf.remaining();
			// clear() only resets position and limit; the data stays, and the callback sees it
			// from offset 0 with length valid bytes.
			bytebuf.clear();
			int used = cb.handleReadData(link, iobuf, length);

			// bytes not handled indicate a partial message - they are
			// carried over into a new buffer below
			int remaining = length - used;
			// A full buffer at maximum size with nothing consumed holds a message that can never
			// complete, so the link is failed instead of reading again.
			if (length == inbufSize && used == 0 && inbufSize >= maxInbufSize) {
				// a single message does not fit within the maximum input buffer size
				cb.handleLinkFailure(link, new IllegalStateException("inbound message exceeds maximum input buffer size of " + maxInbufSize));
				return false;
			}
			// A full buffer doubles the size for the next allocation, capped at max. With max
			// 100000, 65536 becomes 100000. The long arithmetic keeps the doubling from
			// overflowing int.
			if (length == inbufSize && inbufSize < maxInbufSize) {
				// grow inbuffer size
				inbufSize = (int)Math.min((long)inbufSize * 2, maxInbufSize);
				System.out.println("resized input buffer to " + inbufSize);
			}

			// A new buffer is allocated on every successful read. Unhandled bytes move to offset
			// 0, and position is set after them so the next read appends.
			IOBuffer iobuf2 = IOBuffer.create(inbufSize).setNoWipe(); 
			ByteBuffer bytebuf2 = iobuf2.getBufferUnsafe(); 
			if (used < length) {
				UtlBuffer.copy(bytebuf, used, bytebuf2, 0, remaining);
				bytebuf2.position(remaining);
			}
			link.setReadBuffer(iobuf2);
			return true;
		}
		return false;
	}

	/**
	 * Takes effect on the next allocation; the link's current buffer keeps its size.
	 */
	public final EmxNwLnkReader setInbufSize(int val) {
		this.inbufSize = val;
		return this;
	}

	public final int getInbufSize() {
		return inbufSize;
	}

	public final EmxNwLnkReader setMaxInbufSize(int val) {
		this.maxInbufSize = val;
		return this;
	}

	public final int getMaxInbufSize() {
		return this.maxInbufSize;
	}

	/**
	 * Waits for the read thread to start.
	 */
	public final void waitForStart() {
		synchronized (runner) {
			// run() sets started and notifies under this same monitor, so the check and the wait
			// cannot miss the notification, even after the thread has already ended.
			while (!started) {
				try {
					runner.wait();
					break;
				}
				catch (InterruptedException caught) {
				}
			}
		}
	}

	@Override
	public final void run() {
		// Preparation runs before the thread is published, so waitForStart returns only after
		// doRunPrepare has finished.
		try {
			doRunPrepare();
			// record the running thread
			runner.set(Thread.currentThread());
		}
		finally {
			// notify the waiting thread that we have started, even when preparation failed
			synchronized (runner) {
				started = true;
				runner.notifyAll();
			}
		}
		try {
			doRun();
		}
		finally {
			// Cleared on exit, so a stop() after the thread ends neither unblocks nor joins.
			runner.set(null);
		}
	}

	public final void stop() {
		// The flag is set before unblocking, so doRun sees it as soon as it wakes. Interrupts are
		// ignored so that stop() always waits for the thread to finish.
		stopped = true;
		Thread runner = this.runner.get();
		if (runner != null) {
			doUnblock();
			while (true) {
				try {
					runner.join();
					break;
				}
				catch (InterruptedException caught) {
				}
			}
		}
	}
}
