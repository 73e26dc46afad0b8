/*
 * Reads and writes a connected socket channel. End of stream becomes
 * EEmxNwLnkClosedGracefullyException and I/O errors become EEmxNwLnkOpFailedException. The
 * end-point owns one read-ready event and one write-ready event on the same channel; callers set
 * their targets and enable them on a dispatcher, which stores both under the channel's single
 * selection key. The read and write overloads without a wait condition pass NO_WAIT.
 */
package com.prilavia.emx.nio.tcp;

import com.prilavia.emx.EEmxInvalidStateException;
import com.prilavia.emx.EEmxNwLnkClosedGracefullyException;
import com.prilavia.emx.EEmxNwLnkOpFailedException;
import com.prilavia.emx.EmxNwLnkOpWaitCond;
import com.prilavia.emx.IEmxNwLnkPeerEndpoint;
import com.prilavia.emx.IEmxNwReadReadyEvent;
import com.prilavia.emx.IEmxNwWriteReadyEvent;
import com.prilavia.emx.nio.EmxNioNwReadReadyEvent;
import com.prilavia.emx.nio.EmxNioNwWriteReadyEvent;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * A TCP peer end-point over a connected socket channel, accepted or connected.
 */
class EmxNioTcpNwLnkPeerEndpoint extends EmxNioTcpNwLnkEndpoint<SocketChannel> implements IEmxNwLnkPeerEndpoint {
	/**
	 * Each event is created once per end-point, so every enable and disable refers to the same
	 * object that the dispatcher holds in the key's slot.
	 */
	private final EmxNioNwReadReadyEvent readReadyEvent;
	private final EmxNioNwWriteReadyEvent writeReadyEvent;

	EmxNioTcpNwLnkPeerEndpoint(SocketChannel channel) {
		super(channel);
		this.readReadyEvent = new EmxNioNwReadReadyEvent(channel);
		this.writeReadyEvent = new EmxNioNwWriteReadyEvent(channel);
	}

	/**
	 * The single wait condition, NO_WAIT, makes one read attempt.
	 */
	@Override
	public final int read(ByteBuffer btb, EmxNwLnkOpWaitCond waitCond)
		throws EEmxInvalidStateException, EEmxNwLnkClosedGracefullyException, EEmxNwLnkOpFailedException {
		checkOpen();
		int n;
		try {
			// In non-blocking mode this returns 0 when nothing is available; in blocking mode it
			// waits for at least one byte or end of stream.
			n = channel.read(btb);
		}
		catch (IOException ioe) {
			throw new EEmxNwLnkOpFailedException("read failed", ioe);
		}
		// -1 means the peer shut down its output. It is thrown as an exception, so any count
		// returned is 0 or more.
		if (n < 0) {
			throw new EEmxNwLnkClosedGracefullyException();
		}
		return n;
	}

	@Override
	public final int read(ByteBuffer btb) throws EEmxInvalidStateException, EEmxNwLnkOpFailedException {
		return read(btb, EmxNwLnkOpWaitCond.NO_WAIT);
	}

	@Override
	public final IEmxNwReadReadyEvent getReadReadyEvent() {
		return readReadyEvent;
	}

	@Override
	public final long write(ByteBuffer[] btbs, int ntb, EmxNwLnkOpWaitCond waitCond)
		throws EEmxInvalidStateException, EEmxNwLnkOpFailedException {
		checkOpen();
		try {
			// Gathers from the first ntb buffers; a non-blocking channel may take only part of the
			// remaining bytes, or none, and the returned count is all the caller learns.
			return channel.write(btbs, 0, ntb);
		}
		catch (IOException ioe) {
			throw new EEmxNwLnkOpFailedException("write failed", ioe);
		}
	}

	@Override
	public final long write(ByteBuffer[] btbs, int ntb) throws EEmxInvalidStateException, EEmxNwLnkOpFailedException {
		return write(btbs, ntb, EmxNwLnkOpWaitCond.NO_WAIT);
	}

	@Override
	public final IEmxNwWriteReadyEvent getWriteReadyEvent() {
		return writeReadyEvent;
	}
}
