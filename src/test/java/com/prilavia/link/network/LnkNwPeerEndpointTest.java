/*
 * Tests packet links over TCP: a link wraps an endpoint, serializes each sent packet, and on the
 * dispatcher's thread hands each packet it reads to its handler. The tests check packets both ways
 * with their body types and timestamps, and a 64 KiB body followed by a small one. They also check
 * that a corrupt frame is dumped in hex and closes the link, and that an input buffer grows for a
 * large packet and, with shrinking on, returns to 8192 bytes. Each test gets one dispatcher
 * thread, started before it and stopped after it.
 */
package com.prilavia.link.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.prilavia.emx.EEmxNwLnkClosedGracefullyException;
import com.prilavia.emx.EmxFactory;
import com.prilavia.emx.EmxFactory.EmxImpl;
import com.prilavia.emx.IEmxDispatcher;
import com.prilavia.emx.IEmxNwLnkClientEndpoint;
import com.prilavia.emx.IEmxNwLnkPeerEndpoint;
import com.prilavia.emx.IEmxNwLnkServerEndpoint;
import com.prilavia.link.ILnkEventHandlerCore;
import com.prilavia.pkt.PktFactory;
import com.prilavia.pkt.PktPacket;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LnkNwPeerEndpointTest {
	private final EmxFactory factory = EmxFactory.getInstance();
	private IEmxDispatcher dispatcher;
	private Thread thread;
	private IEmxNwLnkServerEndpoint server;
	private IEmxNwLnkClientEndpoint client;
	private IEmxNwLnkPeerEndpoint peer;
	private final BlockingQueue<PktPacket> atServer = new LinkedBlockingQueue<PktPacket>();
	private final BlockingQueue<PktPacket> atClient = new LinkedBlockingQueue<PktPacket>();

	private static ILnkEventHandlerCore into(BlockingQueue<PktPacket> queue) {
		// Queues only events of type 5, which carry the received PktPacket.
		return (d, type, event) -> {
			if (type == 5) {
				queue.add((PktPacket) event);
			}
		};
	}

	private static PktPacket packet(int bodyType, byte[] body) {
		PktPacket packet = PktFactory.getInstance().createPacket(bodyType);
		packet.setBody(body);
		return packet;
	}

	private static void assertArrives(BlockingQueue<PktPacket> queue, int bodyType, byte[] body) throws InterruptedException {
		// Waits up to five seconds. On timeout the null packet makes the next line throw.
		PktPacket packet = queue.poll(5, TimeUnit.SECONDS);
		assertEquals(bodyType, packet.getHeader().getBodyType());
		assertArrayEquals(body, packet.getBody());
	}

	private void connect(int port) throws Exception {
		server = factory.createNwLnkServerEndpoint(EmxImpl.DEFAULT, "tcp://localhost:" + port, null);
		client = factory.createNwLnkClientEndpoint(EmxImpl.DEFAULT, "tcp://localhost:" + port, null);
		// Accept follows the client's connect, since both run on this thread.
		peer = server.accept();
	}

	@Before
	public void startDispatcher() throws Exception {
		dispatcher = factory.createDispatcher(EmxImpl.DEFAULT, "link", null);
		thread = new Thread(dispatcher);
		thread.start();
	}

	@After
	public void stopDispatcher() throws Exception {
		dispatcher.stop();
		thread.join(5000);
		// The server endpoint is set by connect, which every test calls first.
		server.close();
	}

	@Test
	public void packetsBothWaysLargeOneAndTheOneAfterIt() throws Exception {
		connect(47104);
		LnkNwPeerEndpoint serverLink = new LnkNwPeerEndpoint("server", 1, peer, dispatcher, into(atServer));
		LnkNwPeerEndpoint clientLink = new LnkNwPeerEndpoint("client", 2, client, dispatcher, into(atClient));
		clientLink.enableIOTimestamps(true);
		serverLink.enableIOTimestamps(true);

		clientLink.send(packet(1, "one".getBytes()));
		clientLink.send(packet(2, "two".getBytes()));
		clientLink.flush();
		serverLink.send(packet(3, "three".getBytes()));
		serverLink.flush();
		assertArrives(atServer, 1, "one".getBytes());
		PktPacket second = atServer.poll(5, TimeUnit.SECONDS);
		assertArrayEquals("two".getBytes(), second.getBody());
		// With I/O timestamps on, a received packet carries both its read time and the sender's
		// stamp.
		assertTrue(second.getInTs() > 0 && second.getHeader().getOutTs() > 0);
		assertArrives(atClient, 3, "three".getBytes());

		// 64 KiB against the 8 KiB input buffer: the input buffer grows, the output capacity changes.
		byte[] large = new byte[65536];
		new Random(7).nextBytes(large);
		clientLink.send(packet(4, large));
		clientLink.flush();
		assertArrives(atServer, 4, large);
		// The packet after the large one checks that reading resumes at the next frame.
		clientLink.send(packet(5, "after".getBytes()));
		clientLink.flush();
		assertArrives(atServer, 5, "after".getBytes());

		clientLink.close();
	}

	@Test
	public void corruptInputIsDumpedAndClosesTheLink() throws Exception {
		connect(47105);
		new LnkNwPeerEndpoint("server", 1, peer, dispatcher, into(atServer));
		// A 16-byte frame whose size field claims 4, with body type 1 and a zero timestamp.
		ByteBuffer corrupt = ByteBuffer.allocate(16).putInt(4).putInt(1).putLong(0);
		corrupt.flip();
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// The dump is printed to System.out, so it is captured here.
		System.setOut(new PrintStream(captured, true));
		try {
			client.write(new ByteBuffer[] { corrupt }, 1);
			// Can end only by exception, because the server end closes the link after the bad
			// frame.
			client.read(ByteBuffer.allocate(1));
			fail();
		}
		catch (EEmxNwLnkClosedGracefullyException expected) {
		}
		finally {
			System.setOut(out);
		}
		// ByteBuffer defaults to big-endian, so the size 4 and the type 1 show up as these hex
		// pairs in the dump.
		assertTrue(captured.toString().contains("00 00 00 04 00 00 00 01"));
		// The corrupt frame must not reach the handler.
		assertNull(atServer.poll(100, TimeUnit.MILLISECONDS));
		client.close();
	}

	@Test
	public void inputBufferGrowsForALargePacketThenShrinksToItsMinimum() throws Exception {
		connect(47106);
		LnkNwPeerEndpoint serverLink;
		// Set only while the link is built, so the setting must be read at construction.
		System.setProperty("nv.link.network.shouldShrink", "true");
		try {
			serverLink = new LnkNwPeerEndpoint("server", 1, peer, dispatcher, into(atServer));
		}
		finally {
			System.clearProperty("nv.link.network.shouldShrink");
		}
		LnkNwPeerEndpoint clientLink = new LnkNwPeerEndpoint("client", 2, client, dispatcher, into(atClient));
		byte[] large = new byte[65536];
		clientLink.send(packet(1, large));
		clientLink.flush();
		assertArrives(atServer, 1, large);
		// The stats object is read again after the loop, so it must reflect later changes.
		LnkNwPeerEndpointStats stats = serverLink.getStats();
		assertTrue(stats.inputBufSize > large.length);
		// Thirty small packets give the input buffer time to shrink back.
		for (int i = 0; i < 30; i++) {
			clientLink.send(packet(2, new byte[] { (byte) i }));
			clientLink.flush();
			assertArrives(atServer, 2, new byte[] { (byte) i });
		}
		assertEquals(8192, stats.inputBufSize);
		clientLink.close();
	}
}
