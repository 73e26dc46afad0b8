/*
 * Opens a TCP connection to the descriptor's host and port and wraps the connected channel as a
 * peer end-point.
 */
package com.prilavia.emx.nio.tcp;

import com.prilavia.emx.EEmxNwLnkOpFailedException;
import com.prilavia.emx.IEmxNwLnkClientEndpoint;
import com.prilavia.util.UtlAddressDescriptor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

/**
 * A TCP client end-point, connected to its descriptor's host and port on creation.
 */
public final class EmxNioTcpNwLnkClientEndpoint extends EmxNioTcpNwLnkPeerEndpoint implements IEmxNwLnkClientEndpoint {
	private EmxNioTcpNwLnkClientEndpoint(SocketChannel channel) {
		super(channel);
	}

	public static EmxNioTcpNwLnkClientEndpoint create(UtlAddressDescriptor descriptor) throws EEmxNwLnkOpFailedException {
		try {
			// SocketChannel.open with an address connects before it returns, so this call blocks
			// until the connection succeeds or fails; the new channel is in blocking mode.
			return new EmxNioTcpNwLnkClientEndpoint(SocketChannel.open(new InetSocketAddress(descriptor.host, descriptor.port)));
		}
		catch (IOException ioe) {
			throw new EEmxNwLnkOpFailedException("connect to [" + descriptor.host + ":" + descriptor.port + "] failed", ioe);
		}
	}
}
