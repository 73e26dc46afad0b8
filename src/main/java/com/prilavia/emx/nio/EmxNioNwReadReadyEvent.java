/*
 * Binds a read-ready event to its channel. It starts with no target, which must be set before it
 * is enabled.
 */
package com.prilavia.emx.nio;

import com.prilavia.emx.IEmxNwReadReadyEvent;

import java.nio.channels.SelectableChannel;

/**
 * The NIO read-ready event of a channel.
 */
public final class EmxNioNwReadReadyEvent extends EmxNioEvent implements IEmxNwReadReadyEvent {
	final SelectableChannel channel;

	public EmxNioNwReadReadyEvent(SelectableChannel channel) {
		super(null);
		this.channel = channel;
	}
}
