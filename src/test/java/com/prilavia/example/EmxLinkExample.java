/*
 * Sends each command-line message as a packet from a client link to a server link over one local
 * TCP port, with a single dispatcher thread handling both. The server link's handler prints each
 * body, and on the last one it dispatches a user event that releases main. Meanwhile an alarm
 * created with 100 prints ticks. Main then stops the dispatcher, joins its thread and closes the
 * links and the server endpoint.
 */
package com.prilavia.example;

import com.prilavia.emx.EmxFactory;
import com.prilavia.emx.EmxFactory.EmxImpl;
import com.prilavia.emx.IEmxAlarmEvent;
import com.prilavia.emx.IEmxDispatcher;
import com.prilavia.emx.IEmxNwLnkClientEndpoint;
import com.prilavia.emx.IEmxNwLnkServerEndpoint;
import com.prilavia.emx.IEmxUserEvent;
import com.prilavia.link.network.LnkNwPeerEndpoint;
import com.prilavia.pkt.PktFactory;
import com.prilavia.pkt.PktPacket;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/**
 * Sends each message as a packet over a link on tcp://localhost:&lt;port&gt; and prints each one as it arrives.
 */
public final class EmxLinkExample {
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("usage: EmxLinkExample <port> <message>...");
			System.exit(1);
		}
		// The first argument is the port, and the rest are messages.
		String descriptor = "tcp://localhost:" + args[0];
		int count = args.length - 1;
		EmxFactory factory = EmxFactory.getInstance();
		IEmxDispatcher dispatcher = factory.createDispatcher(EmxImpl.DEFAULT, "example", null);
		Thread thread = new Thread(dispatcher, "dispatcher");
		thread.start();

		CountDownLatch done = new CountDownLatch(1);
		IEmxUserEvent lastIn = factory.createUserEvent(EmxImpl.DEFAULT, (d, e) -> {
			System.out.println("all " + count + " messages in");
			done.countDown();
		});
		IEmxAlarmEvent tick = factory.createAlarmEvent(EmxImpl.DEFAULT, (d, e) -> System.out.println("tick"), 100);
		dispatcher.enable(tick);

		IEmxNwLnkServerEndpoint server = factory.createNwLnkServerEndpoint(EmxImpl.DEFAULT, descriptor, null);
		// The client connects before accept is called, since both run on this thread.
		IEmxNwLnkClientEndpoint client = factory.createNwLnkClientEndpoint(EmxImpl.DEFAULT, descriptor, null);
		// A one-element array, since the lambda cannot assign a local variable.
		int[] received = new int[1];
		LnkNwPeerEndpoint serverLink = new LnkNwPeerEndpoint("server", 1, server.accept(), dispatcher, (d, type, event) -> {
			System.out.println("received: " + new String(((PktPacket) event).getBody(), StandardCharsets.UTF_8));
			if (++received[0] == count) {
				d.dispatch(lastIn);
			}
		});
		// The client link gets no handler, because it only sends.
		LnkNwPeerEndpoint clientLink = new LnkNwPeerEndpoint("client", 2, client, dispatcher, null);
		for (int i = 1; i < args.length; i++) {
			// Every message uses body type 1.
			PktPacket packet = PktFactory.getInstance().createPacket(1);
			packet.setBody(args[i].getBytes(StandardCharsets.UTF_8));
			clientLink.send(packet);
		}
		// One flush follows all the sends.
		clientLink.flush();

		// Blocks until the last packet has been counted.
		done.await();
		dispatcher.stop();
		thread.join();
		clientLink.close();
		serverLink.close();
		server.close();
	}
}
