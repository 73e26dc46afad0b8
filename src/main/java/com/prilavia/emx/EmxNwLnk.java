/*
 * Joins a write peer endpoint and a read peer endpoint into one link that reads into a buffer it
 * owns and writes arrays of buffers. The constructor rejects null endpoints and makes the link the
 * attachment of both endpoints' readiness events. Reads fill the current read buffer, and close
 * releases that buffer and then closes both endpoints.
 */
package com.prilavia.emx;

import com.prilavia.io.IOBuffer;

import java.nio.ByteBuffer;

public final class EmxNwLnk extends EmxObject {
	private final IEmxNwLnkPeerEndpoint writePep;
	private final IEmxNwWriteReadyEvent writeReadyEvent;
	private final IEmxNwLnkPeerEndpoint readPep;
	private final IEmxNwReadReadyEvent readReadyEvent;
	private IOBuffer readBuffer;

	public EmxNwLnk(IEmxNwLnkPeerEndpoint writePep, IEmxNwLnkPeerEndpoint readPep) {
		if (writePep==null) {
			throw new IllegalArgumentException("write link cannot be null");
		}
		if (readPep==null) {
			throw new IllegalArgumentException("read link cannot be null");			
		}
		this.writePep = writePep;
		this.writeReadyEvent = writePep.getWriteReadyEvent();
		this.writeReadyEvent.setAttachment(this);
		this.readPep = readPep;
		this.readReadyEvent = readPep.getReadReadyEvent();
		this.readReadyEvent.setAttachment(this);
	}

	/**
	 * The link owns its read buffer: setting a new one disposes the previous one, so the old one
	 * must not be used afterwards, and null just releases it.
	 */
	public final void setReadBuffer(IOBuffer buffer) {
		if (this.readBuffer!=null) {
			this.readBuffer.dispose();
		}
		this.readBuffer = buffer;
	}
	
	public final IOBuffer getReadBuffer() {
		return this.readBuffer;
	}

	public final void configureBlockingRead(boolean val) throws EEmxException {
		readPep.configureBlocking(val);
	}
	
	/**
	 * A read buffer must be set before calling this; bytes land from that buffer's current
	 * position.
	 */
	public final int read() throws EEmxException {
		return readPep.read(readBuffer.getBufferUnsafe());
	}

	public final IEmxNwReadReadyEvent getReadReadyEvent() {
		return readReadyEvent;
	}

	public final void configureBlockingWrite(boolean val) throws EEmxException {
		writePep.configureBlocking(val);
	}
	
	public final long write(ByteBuffer[] buffers, int nBuffers) throws EEmxException {
		return writePep.write(buffers, nBuffers);
	}
	
	public final IEmxNwWriteReadyEvent getWriteReadyEvent() {
		return writeReadyEvent;
	}
	
	public final void close() throws EEmxException {
		// Releases the owned buffer first, then closes the read endpoint and then the write
		// endpoint.
		this.setReadBuffer(null);
		if (readPep!=null) {
			readPep.close();
		}
		if (writePep!=null) {
			writePep.close();
		}
	}
}
