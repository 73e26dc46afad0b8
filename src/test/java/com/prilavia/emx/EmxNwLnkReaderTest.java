/*
 * Tests the link reader base class through a blocking subclass that reads one link until stopped.
 * Records splits each read into newline-ended records, reports how many bytes it used and leaves
 * the rest for the next read. The first test has the input buffer grow from 16 bytes toward its
 * 64-byte cap, and the reader fails once a record cannot fit. The second test checks that
 * waitForStart returns both when preparation throws and when the thread ends without running.
 */
package com.prilavia.emx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prilavia.emx.EmxFactory.EmxImpl;
import com.prilavia.io.IOBuffer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class EmxNwLnkReaderTest {

	/** The caller's part: a reader thread reading one link in blocking mode. */
	private static final class LinkReader extends EmxNwLnkReader {
		private final EmxNwLnk link;

		LinkReader(EmxNwLnk link, Callback cb) {
			super(cb);
			this.link = link;
		}

		@Override
		protected void doRunPrepare() {
		}

		@Override
		protected void doRun() {
			try {
				// Reads until stopped or until readAndDispatch returns false.
				while (!stopped && readAndDispatch(link)) {
				}
			}
			catch (EEmxNwLnkClosedGracefullyException closed) {
				cb.handleLinkClosure(link);
			}
			catch (EEmxException failure) {
				// A stop closes the link in doUnblock to wake a blocked read, so a failure after a
				// stop is not reported.
				if (!stopped) {
					cb.handleLinkFailure(link, failure);
				}
			}
		}

		@Override
		protected void doUnblock() {
			try {
				link.close();
			}
			catch (EEmxException ignored) {
			}
		}
	}

	/** Hands on every newline-ended record and leaves the rest unhandled. */
	private static final class Records implements EmxNwLnkReader.Callback {
		final List<String> records = new CopyOnWriteArrayList<String>();
		final CountDownLatch failed = new CountDownLatch(1);

		@Override
		public int handleReadData(EmxNwLnk source, IOBuffer buffer, int length) {
			// Scans from index 0 up to length, so the bytes left unused last time must start at
			// the front of the buffer.
			ByteBuffer bytes = buffer.getBufferUnsafe();
			int used = 0;
			for (int i = 0; i < length; i++) {
				if (bytes.get(i) == '\n') {
					byte[] record = new byte[i - used];
					bytes.get(used, record);
					records.add(new String(record, StandardCharsets.US_ASCII));
					used = i + 1;
				}
			}
			// Bytes after the last newline count as unused. For example, for "ab\ncd" it returns
			// 3, and "cd" waits for more data.
			return used;
		}

		@Override
		public void handleLinkClosure(EmxNwLnk link) {
		}

		@Override
		public void handleLinkFailure(EmxNwLnk link, Throwable error) {
			failed.countDown();
		}
	}

	@Test
	public void carriesPartialRecordsOverAndFailsAnOversizedOne() throws Exception {
		EmxFactory factory = EmxFactory.getInstance();
		IEmxNwLnkServerEndpoint server = factory.createNwLnkServerEndpoint(EmxImpl.DEFAULT, "tcp://localhost:47103", null);
		IEmxNwLnkClientEndpoint client = factory.createNwLnkClientEndpoint(EmxImpl.DEFAULT, "tcp://localhost:47103", null);
		IEmxNwLnkPeerEndpoint peer = server.accept();
		Records records = new Records();
		LinkReader reader = new LinkReader(new EmxNwLnk(peer, peer), records);
		reader.setInbufSize(16).setMaxInbufSize(64);
		new Thread(reader).start();
		// Data is written only once the reader's thread is running.
		reader.waitForStart();

		// The second record needs the 16-byte buffer doubled; the last never fits in 64 bytes.
		char[] oversized = new char[100];
		Arrays.fill(oversized, 'z');
		String data = "alpha\n0123456789abcdefghi\n" + new String(oversized);
		client.write(new ByteBuffer[] { ByteBuffer.wrap(data.getBytes(StandardCharsets.US_ASCII)) }, 1);

		// The failure for the 100-byte record is what releases this wait, and by then both earlier
		// records must have been handled.
		assertTrue(records.failed.await(5, TimeUnit.SECONDS));
		assertEquals(Arrays.asList("alpha", "0123456789abcdefghi"), records.records);
		// The size reached equals the 64-byte cap set above.
		assertEquals(64, reader.getInbufSize());
		reader.stop();
		client.close();
		server.close();
	}

	@Test(timeout = 5000)
	public void waitForStartReturnsAfterAFailedPrepareOrAFinishedThread() throws Exception {
		EmxNwLnkReader failing = new EmxNwLnkReader(new Records()) {
			@Override
			protected void doRunPrepare() {
				throw new IllegalStateException("prepare failed");
			}

			@Override
			protected void doRun() {
			}

			@Override
			protected void doUnblock() {
			}
		};
		Thread thread = new Thread(failing);
		// The exception from doRunPrepare is expected, so it is silenced here.
		thread.setUncaughtExceptionHandler((t, e) -> {});
		thread.start();
		// Must return although preparation failed, and the test's timeout catches a hang.
		failing.waitForStart();

		// Stopped before it starts, the reader's thread ends at once.
		IEmxNwLnkServerEndpoint server = EmxFactory.getInstance().createNwLnkServerEndpoint(EmxImpl.DEFAULT, "tcp://localhost:47107", null);
		IEmxNwLnkClientEndpoint client = EmxFactory.getInstance().createNwLnkClientEndpoint(EmxImpl.DEFAULT, "tcp://localhost:47107", null);
		LinkReader finished = new LinkReader(new EmxNwLnk(client, client), new Records());
		// Stopped before its thread starts, so the loop in doRun never reads.
		finished.stop();
		thread = new Thread(finished);
		thread.start();
		thread.join();
		// Called after join, so it must return for a thread that has already ended.
		finished.waitForStart();
		client.close();
		server.close();
	}
}
