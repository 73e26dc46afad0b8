/*
 * Opens a server socket channel bound to the descriptor's host and port, and turns each accepted
 * connection into a peer end-point.
 */
package com.prilavia.emx.nio.tcp;

import com.prilavia.emx.EEmxInvalidStateException;
import com.prilavia.emx.EEmxNwLnkOpFailedException;
import com.prilavia.emx.IEmxNwLnkPeerEndpoint;
import com.prilavia.emx.IEmxNwLnkServerEndpoint;
import com.prilavia.util.UtlAddressDescriptor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * A TCP server end-point, bound and listening on its descriptor's host and port on creation.
 */
public final class EmxNioTcpNwLnkServerEndpoint extends EmxNioTcpNwLnkEndpoint<ServerSocketChannel> implements IEmxNwLnkServerEndpoint {

	private EmxNioTcpNwLnkServerEndpoint(ServerSocketChannel channel) {
		super(channel);
	}

	public static EmxNioTcpNwLnkServerEndpoint create(UtlAddressDescriptor descriptor) throws EEmxNwLnkOpFailedException {
		try {
			ServerSocketChannel channel = ServerSocketChannel.open();
			try {
				// bind without a backlog argument uses the platform's default queue length.
				channel.bind(new InetSocketAddress(descriptor.host, descriptor.port));
			}
			catch (IOException ioe) {
				// A failed bind closes the channel so that no open socket is left behind, then
				// rethrows so the outer handler wraps the error with the address.
				channel.close();
				throw ioe;
			}
			return new EmxNioTcpNwLnkServerEndpoint(channel);
		}
		catch (IOException ioe) {
			throw new EEmxNwLnkOpFailedException("listen on [" + descriptor.host + ":" + descriptor.port + "] failed", ioe);
		}
	}

	@Override
	public final IEmxNwLnkPeerEndpoint accept() throws EEmxInvalidStateException, EEmxNwLnkOpFailedException {
		checkOpen();
		try {
			SocketChannel peer = channel.accept();
			// A non-blocking server channel returns null when no connection is pending, and that
			// null is returned unchanged; each accepted channel starts in blocking mode.
			return peer == null ? null : new EmxNioTcpNwLnkPeerEndpoint(peer);
		}
		catch (IOException ioe) {
			throw new EEmxNwLnkOpFailedException("accept failed", ioe);
		}
	}
}
