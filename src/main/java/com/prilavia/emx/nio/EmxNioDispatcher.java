/*
 * Runs one selector loop that delivers queued user events, timed alarms and channel read and write
 * readiness to their handlers. Other threads only add to userEvents or changes and wake the
 * selector. Each pass of run() first applies the queued changes, so enable and disable take effect
 * on the dispatch thread before the next select. It then waits, delivers the selected keys, fires
 * due alarms and runs every queued user event. The loop ends when stopped is set or the selector
 * throws, and either way the selector is closed.
 */
package com.prilavia.emx.nio;

import com.prilavia.emx.EEmxException;
import com.prilavia.emx.EmxObject;
import com.prilavia.emx.IEmxDispatcher;
import com.prilavia.emx.IEmxEvent;
import com.prilavia.emx.IEmxUserEvent;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlTime;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The NIO dispatcher: one selector loop delivering user, alarm and network ready events to their
 * targets on the thread running run().
 * <p>
 * Calls from other threads are queued and the selector woken, so the selector and the enabled
 * alarms are only touched by the dispatch thread. Params holds no settings yet.
 * </p>
 */
public final class EmxNioDispatcher extends EmxObject implements IEmxDispatcher {
	/**
	 * Indexes into the two-slot event array attached to each selection key: the read-ready event
	 * goes in 0 and the write-ready event in 1.
	 */
	private static final int READ = 0;
	private static final int WRITE = 1;

	private final String name;
	private final Selector selector;
	private final ConcurrentLinkedQueue<IEmxUserEvent> userEvents = new ConcurrentLinkedQueue<IEmxUserEvent>();
	private final ConcurrentLinkedQueue<Runnable> changes = new ConcurrentLinkedQueue<Runnable>();
	/**
	 * Only the dispatch thread touches this list, through queued changes, so it needs no lock.
	 */
	private final ArrayList<EmxNioAlarmEvent> alarms = new ArrayList<EmxNioAlarmEvent>();
	/**
	 * Volatile so that a stop() from another thread is seen at the next loop test; the wakeup
	 * makes that test come promptly.
	 */
	private volatile boolean stopped = false;

	public EmxNioDispatcher(String name, IEmxDispatcher.Params params) throws EEmxException {
		this.name = name;
		try {
			this.selector = Selector.open();
		}
		catch (IOException ioe) {
			// The failed open is wrapped with the dispatcher's name; nothing else has been
			// acquired yet, so nothing needs closing.
			throw new EEmxException("Failed to open the selector of dispatcher [" + name + "]", ioe);
		}
	}

	@Override
	public final void dispatch(IEmxUserEvent event) {
		userEvents.add(event);
		// The wakeup cuts a blocking select short, so the event runs on this pass instead of
		// waiting for the next alarm or ready channel.
		selector.wakeup();
	}

	@Override
	public final void enable(IEmxEvent event) {
		// The lambda captures the event and runs later on the dispatch thread; the queue is FIFO,
		// so an enable followed by a disable from one thread is applied in that order.
		changes.add(() -> apply(event, true));
		selector.wakeup();
	}

	@Override
	public final void disable(IEmxEvent event) {
		changes.add(() -> apply(event, false));
		selector.wakeup();
	}

	@Override
	public final void stop() {
		stopped = true;
		selector.wakeup();
	}

	@Override
	public final void run() {
		tracer.log("Dispatcher [" + name + "] started", Tracer.Level.CONFIG);
		try {
			while (!stopped) {
				Runnable change;
				while ((change = changes.poll()) != null) {
					change.run();
				}
				// When user events are waiting, selectNow polls without blocking so they are not
				// held up.
				if (!userEvents.isEmpty()) {
					selector.selectNow();
				}
				else {
					// With no alarms the select blocks with no timeout; otherwise it waits until
					// the earliest alarm is due, and at least 1 ms because 0 would mean forever.
					// Example: due 1050 and now 1030 waits up to 20 ms; due 1020 and now 1030
					// waits 1 ms.
					selector.select(alarms.isEmpty() ? 0 : Math.max(1, nextDue() - now()));
				}
				deliverReadyEvents();
				fireAlarms();
				IEmxUserEvent event;
				// A handler that calls dispatch during this drain has its event run in the same
				// drain.
				while ((event = userEvents.poll()) != null) {
					event.getTarget().onEvent(this, event);
				}
			}
		}
		catch (IOException ioe) {
			// Only selector failures are caught here; an exception thrown by a handler leaves
			// run() after the finally block.
			tracer.log("Dispatcher [" + name + "] failed [" + ioe + "]", Tracer.Level.SEVERE);
		}
		finally {
			try {
				// Closing the selector deregisters every channel's key.
				selector.close();
			}
			catch (IOException ioe) {
			}
			tracer.log("Dispatcher [" + name + "] stopped", Tracer.Level.CONFIG);
		}
	}

	private static long now() {
		return UtlTime.now() / 1000;
	}

	private final long nextDue() {
		// Long.MAX_VALUE when there are no alarms; run() only calls this when the list is
		// non-empty.
		long due = Long.MAX_VALUE;
		for (EmxNioAlarmEvent alarm : alarms) {
			due = Math.min(due, alarm.due);
		}
		return due;
	}

	/**
	 * Handlers cannot change the alarm list while it is walked: enable and disable are queued.
	 */
	private final void fireAlarms() {
		long now = now();
		for (EmxNioAlarmEvent alarm : alarms) {
			if (alarm.due <= now) {
				// The next due time counts from now, not from the old due time, so a late pass
				// skips missed firings instead of catching up. Example: interval 100, due 1000,
				// fired at 1030, next due 1130.
				alarm.due = now + alarm.interval;
				alarm.getTarget().onEvent(this, alarm);
			}
		}
	}

	/**
	 * Each channel has one key, whose attachment holds its enabled read and write ready events.
	 */
	private final void deliverReadyEvents() {
		Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
		while (keys.hasNext()) {
			SelectionKey key = keys.next();
			// Removed from the selected set at once, because the selector never clears that set
			// itself.
			keys.remove();
			IEmxEvent[] events = (IEmxEvent[]) key.attachment();
			// A null slot means that kind of event was disabled while the key still reported
			// readiness.
			if (key.isValid() && key.isReadable() && events[READ] != null) {
				events[READ].getTarget().onEvent(this, events[READ]);
			}
			// isValid is checked again because the read handler may have closed the channel and
			// cancelled the key, and isWritable on a cancelled key would throw.
			if (key.isValid() && key.isWritable() && events[WRITE] != null) {
				events[WRITE].getTarget().onEvent(this, events[WRITE]);
			}
		}
	}

	private final void apply(IEmxEvent event, boolean enable) {
		if (event instanceof EmxNioAlarmEvent) {
			EmxNioAlarmEvent alarm = (EmxNioAlarmEvent) event;
			// Removed first, so enabling an alarm that is already enabled restarts its interval
			// instead of adding it twice.
			alarms.remove(alarm);
			if (enable) {
				// The first firing comes one interval after the change is applied on the dispatch
				// thread, not one interval after enable() was called.
				alarm.due = now() + alarm.interval;
				alarms.add(alarm);
			}
		}
		else if (event instanceof EmxNioNwReadReadyEvent) {
			apply(((EmxNioNwReadReadyEvent) event).channel, SelectionKey.OP_READ, READ, event, enable);
		}
		else if (event instanceof EmxNioNwWriteReadyEvent) {
			apply(((EmxNioNwWriteReadyEvent) event).channel, SelectionKey.OP_WRITE, WRITE, event, enable);
		}
	}

	/**
	 * A closed channel's events are dropped: they could never be delivered again.
	 */
	private final void apply(SelectableChannel channel, int op, int slot, IEmxEvent event, boolean enable) {
		try {
			SelectionKey key = channel.keyFor(selector);
			if (key == null) {
				if (!enable) {
					return;
				}
				// Registered with no interest, and the op is added just below; disabling a channel
				// that was never registered returns early and creates no key.
				key = channel.register(selector, 0, new IEmxEvent[2]);
			}
			((IEmxEvent[]) key.attachment())[slot] = enable ? event : null;
			// The interest set follows the slots, so disabling both events leaves the key
			// registered with interest 0.
			key.interestOps(enable ? key.interestOps() | op : key.interestOps() & ~op);
		}
		catch (ClosedChannelException | CancelledKeyException e) {
			tracer.log("Dispatcher [" + name + "] dropped an event of a closed channel", Tracer.Level.DEBUG);
		}
	}
}
