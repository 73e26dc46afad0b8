/*
 * Exercises raw TCP endpoints from the factory. A client and the peer accepted for it exchange
 * bytes both ways. Closing the client is seen by the peer as a graceful close, and further use of
 * the closed client fails as an invalid state. A second test has a dispatcher deliver a read-ready
 * event when data arrives on a non-blocking peer. Each test uses its own local port.
 */
package com.prilavia.emx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.prilavia.emx.EmxFactory.EmxImpl;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class EmxNwLnkEndpointTest {
	private final EmxFactory factory = EmxFactory.getInstance();

	private static void send(IEmxNwLnkPeerEndpoint pep, String text) throws EEmxException {
		// The single buffer is written with a count of 1.
		pep.write(new ByteBuffer[] { ByteBuffer.wrap(text.getBytes(StandardCharsets.US_ASCII)) }, 1);
	}

	private static String receive(IEmxNwLnkPeerEndpoint pep, int length) throws EEmxException {
		ByteBuffer buffer = ByteBuffer.allocate(length);
		// A read may return fewer bytes than asked, so it loops until the buffer is full.
		while (buffer.hasRemaining()) {
			pep.read(buffer);
		}
		return new String(buffer.array(), StandardCharsets.US_ASCII);
	}

	@Test
	public void exchangeClosureAndClosedState() throws Exception {
		IEmxNwLnkServerEndpoint server = factory.createNwLnkServerEndpoint(EmxImpl.DEFAULT, "tcp://localhost:47101", null);
		IEmxNwLnkClientEndpoint client = factory.createNwLnkClientEndpoint(EmxImpl.DEFAULT, "tcp://localhost:47101", null);
		// Accept comes after the client is created, since both run on this one thread.
		IEmxNwLnkPeerEndpoint peer = server.accept();
		send(client, "ping");
		assertEquals("ping", receive(peer, 4));
		send(peer, "pong!");
		assertEquals("pong!", receive(client, 5));

		client.close();
		try {
			peer.read(ByteBuffer.allocate(1));
			fail();
		}
		catch (EEmxNwLnkClosedGracefullyException expected) {
		}
		try {
			send(client, "late");
			fail();
		}
		catch (EEmxInvalidStateException expected) {
		}
		try {
			// Closing twice is an error, not a no-op.
			client.close();
			fail();
		}
		catch (EEmxInvalidStateException expected) {
		}
		peer.close();
		server.close();
	}

	@Test
	public void readReadyEventReachesItsTarget() throws Exception {
		IEmxDispatcher dispatcher = factory.createDispatcher(EmxImpl.DEFAULT, "ready", null);
		Thread thread = new Thread(dispatcher);
		thread.start();
		IEmxNwLnkServerEndpoint server = factory.createNwLnkServerEndpoint(EmxImpl.DEFAULT, "tcp://localhost:47102", null);
		IEmxNwLnkClientEndpoint client = factory.createNwLnkClientEndpoint(EmxImpl.DEFAULT, "tcp://localhost:47102", null);
		IEmxNwLnkPeerEndpoint peer = server.accept();
		peer.configureBlocking(false);
		EmxNwLnk link = new EmxNwLnk(peer, peer);

		BlockingQueue<IEmxEvent> delivered = new LinkedBlockingQueue<IEmxEvent>();
		// The byte sent is never read, so the handler disables the event before queuing it, and a
		// single delivery is expected.
		link.getReadReadyEvent().setTarget((d, e) -> {
			d.disable(e);
			delivered.add(e);
		});
		dispatcher.enable(link.getReadReadyEvent());
		send(client, "x");
		IEmxEvent event = delivered.poll(5, TimeUnit.SECONDS);
		assertSame(link.getReadReadyEvent(), event);
		// The link is the event's attachment.
		assertSame(link, event.getAttachment());

		dispatcher.stop();
		thread.join(5000);
		peer.close();
		client.close();
		server.close();
	}
}
