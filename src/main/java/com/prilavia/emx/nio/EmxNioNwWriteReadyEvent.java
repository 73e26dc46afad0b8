/*
 * Binds a write-ready event to its channel. It starts with no target, which must be set before it
 * is enabled.
 */
package com.prilavia.emx.nio;

import com.prilavia.emx.IEmxNwWriteReadyEvent;

import java.nio.channels.SelectableChannel;

/**
 * The NIO write-ready event of a channel.
 */
public final class EmxNioNwWriteReadyEvent extends EmxNioEvent implements IEmxNwWriteReadyEvent {
	final SelectableChannel channel;

	public EmxNioNwWriteReadyEvent(SelectableChannel channel) {
		super(null);
		this.channel = channel;
	}
}
