/*
 * Holds the handler that an event is delivered to and an application attachment. Both fields are
 * volatile because events are set up on one thread and delivered on the dispatch thread.
 */
package com.prilavia.emx.nio;

import com.prilavia.emx.IEmxEvent;
import com.prilavia.emx.IEmxEventHandler;

/**
 * The common base of NIO events: a target and an attachment.
 */
abstract class EmxNioEvent implements IEmxEvent {
	private volatile IEmxEventHandler target;
	private volatile Object attachment;

	EmxNioEvent(IEmxEventHandler target) {
		this.target = target;
	}

	@Override
	public final void setTarget(IEmxEventHandler target) {
		this.target = target;
	}

	@Override
	public final IEmxEventHandler getTarget() {
		return target;
	}

	@Override
	public final void setAttachment(Object attachment) {
		this.attachment = attachment;
	}

	@Override
	public final Object getAttachment() {
		return attachment;
	}
}
