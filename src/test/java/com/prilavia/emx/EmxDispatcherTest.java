/*
 * Runs a dispatcher on its own thread and checks the two event kinds it serves. User events must
 * reach their handler in dispatch order, on the dispatcher's thread, with the dispatcher and the
 * event as arguments. An enabled alarm must fire again and again, then stop firing once disabled.
 * Stopping the dispatcher must end its thread.
 */
package com.prilavia.emx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.prilavia.emx.EmxFactory.EmxImpl;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class EmxDispatcherTest {

	@Test
	public void userEventsInOrderThenAlarmUntilDisabled() throws Exception {
		EmxFactory factory = EmxFactory.getInstance();
		IEmxDispatcher dispatcher = factory.createDispatcher(EmxImpl.DEFAULT, "test", null);
		Thread thread = new Thread(dispatcher);
		thread.start();

		BlockingQueue<Object[]> delivered = new LinkedBlockingQueue<Object[]>();
		// Each delivery records the dispatcher, the event and the running thread, so the loop
		// below can check all three.
		IEmxEventHandler handler = (d, e) -> delivered.add(new Object[] { d, e, Thread.currentThread() });
		IEmxUserEvent first = factory.createUserEvent(EmxImpl.DEFAULT, handler);
		IEmxUserEvent second = factory.createUserEvent(EmxImpl.DEFAULT, handler);
		dispatcher.dispatch(first);
		dispatcher.dispatch(second);
		for (IEmxUserEvent expected : new IEmxUserEvent[] { first, second }) {
			Object[] delivery = delivered.poll(5, TimeUnit.SECONDS);
			assertSame(dispatcher, delivery[0]);
			assertSame(expected, delivery[1]);
			assertSame(thread, delivery[2]);
		}

		AtomicInteger fired = new AtomicInteger();
		IEmxAlarmEvent alarm = factory.createAlarmEvent(EmxImpl.DEFAULT, (d, e) -> fired.incrementAndGet(), 20);
		dispatcher.enable(alarm);
		// Waits at most five seconds for two firings, polling every 5 milliseconds.
		long deadline = System.currentTimeMillis() + 5000;
		while (fired.get() < 2 && System.currentTimeMillis() < deadline) {
			Thread.sleep(5);
		}
		assertTrue(fired.get() >= 2);
		dispatcher.disable(alarm);
		// A firing already under way when disable returns may still count, so the count is taken
		// only after this pause and must then stay still for 100 ms.
		Thread.sleep(50);
		int afterDisable = fired.get();
		Thread.sleep(100);
		assertEquals(afterDisable, fired.get());

		dispatcher.stop();
		thread.join(5000);
		assertFalse(thread.isAlive());
	}
}
