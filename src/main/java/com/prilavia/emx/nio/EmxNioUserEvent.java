/*
 * A user event with a target set at creation, run once per dispatch call.
 */
package com.prilavia.emx.nio;

import com.prilavia.emx.IEmxEventHandler;
import com.prilavia.emx.IEmxUserEvent;

/**
 * The NIO user event.
 */
public final class EmxNioUserEvent extends EmxNioEvent implements IEmxUserEvent {
	public EmxNioUserEvent(IEmxEventHandler target) {
		super(target);
	}
}
