package com.prilavia.emx.nio;

import com.prilavia.emx.IEmxAlarmEvent;
import com.prilavia.emx.IEmxEventHandler;

/**
 * The NIO alarm event, fired every interval milliseconds while enabled.
 */
public final class EmxNioAlarmEvent extends EmxNioEvent implements IEmxAlarmEvent {
	final int interval;
	/** When the alarm fires next, in milliseconds (UtlTime.now() / 1000); kept by the dispatch thread. */
	long due;

	public EmxNioAlarmEvent(IEmxEventHandler target, int interval) {
		super(target);
		this.interval = interval;
	}
}
