/*
 * Shared base of the TCP end-points: each operation first checks that the channel is open, then
 * wraps any IOException in EEmxNwLnkOpFailedException.
 */
package com.prilavia.emx.nio.tcp;

import com.prilavia.emx.EEmxInvalidStateException;
import com.prilavia.emx.EEmxNwLnkOpFailedException;
import com.prilavia.emx.IEmxNwLnkEndpoint;

import java.io.IOException;
import java.nio.channels.SelectableChannel;

/**
 * The common part of TCP end-points: the channel, its blocking mode and its closure.
 */
abstract class EmxNioTcpNwLnkEndpoint<C extends SelectableChannel> implements IEmxNwLnkEndpoint {
	protected final C channel;

	EmxNioTcpNwLnkEndpoint(C channel) {
		this.channel = channel;
	}

	protected final void checkOpen() throws EEmxInvalidStateException {
		// This is only an open test: a close racing on another thread can still make the channel
		// call fail, and that failure surfaces as the wrapped IOException.
		if (!channel.isOpen()) {
			throw new EEmxInvalidStateException("link end-point is closed");
		}
	}

	@Override
	public final void configureBlocking(boolean block) throws EEmxInvalidStateException, EEmxNwLnkOpFailedException {
		checkOpen();
		try {
			channel.configureBlocking(block);
		}
		catch (IOException ioe) {
			throw new EEmxNwLnkOpFailedException("configureBlocking failed", ioe);
		}
	}

	@Override
	public final void close() throws EEmxInvalidStateException, EEmxNwLnkOpFailedException {
		// Closing twice throws EEmxInvalidStateException, whereas a second channel.close() would
		// do nothing.
		checkOpen();
		try {
			channel.close();
		}
		catch (IOException ioe) {
			throw new EEmxNwLnkOpFailedException("close failed", ioe);
		}
	}
}
