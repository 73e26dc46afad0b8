/*
 * Collects serialized outbound packets in one elastic native buffer and writes them to a network
 * peer endpoint. serialize appends a packet and reports when the buffered length reaches the
 * auto-flush threshold. flush writes as much as the endpoint accepts, moves any unwritten tail to
 * the front, and reports whether the buffer emptied. After each full drain, a running average of
 * the bytes written since the last empty state sets the buffer capacity, which is doubled or
 * halved one step at a time.
 */
package com.prilavia.link.network;

import com.prilavia.emx.EEmxInvalidStateException;
import com.prilavia.emx.EEmxNwLnkOpFailedException;
import com.prilavia.emx.EmxNwLnkOpWaitCond;
import com.prilavia.emx.IEmxNwLnkPeerEndpoint;
import com.prilavia.io.IOBuffer;
import com.prilavia.io.IOElasticBuffer;
import com.prilavia.pkt.PktPacket;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlTime;

import java.nio.ByteBuffer;

final class LnkNwPeerEndpointOutputBuffer {

	private final Tracer tracer;
	private final String tracePrefix;
	private final IOElasticBuffer buffer;
	
	/**
	 * A single-element array reused on every flush, so the gathering write needs no new allocation
	 * per call.
	 */
	private final ByteBuffer[] flushBuffers;
	private final LnkNwPeerEndpointStats stats;
	
	private final int autoFlushSize;
	private final int maxBufferSize;
	private boolean stampOutTs;
	
	private int meanFlushSize;
	private double meanFlushSizeChangeLambda;
	/**
	 * Bytes written since the buffer was last empty; it adds up across partial flushes and feeds
	 * the average when a full drain happens.
	 */
	private int flushedToDrain;
	
	LnkNwPeerEndpointOutputBuffer(
		final String name,
		final Tracer tracer,
		final int autoFlushSize,
		final int maxBufferSize,
		final boolean stampOutTs,
		final LnkNwPeerEndpointStats stats) {
		this.tracer = tracer;
		this.tracePrefix = "[obuf] ";
		this.stats = stats;
		this.autoFlushSize = autoFlushSize;
		this.maxBufferSize = maxBufferSize;
		this.stampOutTs = stampOutTs;
		// The average starts at the auto-flush threshold, which also sets the first buffer size.
		this.meanFlushSize = this.autoFlushSize;
		this.meanFlushSizeChangeLambda = 0.1;
		this.flushedToDrain = 0;
		buffer = IOElasticBuffer.create(IOBuffer.slabSize(meanFlushSize));
		buffer.setLength(0);
		flushBuffers = new ByteBuffer[1];
		tracer.log("Network Link Endpoint Configuration (Output Buffer)...", Tracer.Level.CONFIG);
		tracer.log("....link=" + name, Tracer.Level.CONFIG);
		tracer.log("........maxBufferSize=" + this.maxBufferSize, Tracer.Level.CONFIG);
		tracer.log("........autoFlushSize=" + this.autoFlushSize, Tracer.Level.CONFIG);
		tracer.log("........stampOutTs=" + stampOutTs, Tracer.Level.CONFIG);	
	}
	
	final void enableIOTimestamps(boolean enabled) {
		this.stampOutTs = enabled;
	}
	
	/**
	 * Appends the packet at the current end of the buffer and returns true once the buffered
	 * length reaches autoFlushSize. When autoFlushSize is 0 or less it never asks for a flush.
	 */
	final boolean serialize(PktPacket packet) {
		int preSerializeBufferLength = buffer.getLength();
		packet.serialize(buffer, buffer.getLength());
		int postSerializeBufferLength = buffer.getLength();
		stats.numPacketsEnqueued++;
		if (stampOutTs) {
			// The timestamp goes into the serialized bytes at the offset where this packet starts.
			packet.setOutTs(
				buffer.getBackingBufferUnsafe().getBufferUnsafe(),
				preSerializeBufferLength, 
				UtlTime.now());
		}
		stats.numBytesEnqueued += postSerializeBufferLength - preSerializeBufferLength;
		return autoFlushSize > 0 && postSerializeBufferLength >= autoFlushSize;
	}
	
	final boolean flush(final IEmxNwLnkPeerEndpoint pep, final EmxNwLnkOpWaitCond waitCond)
		throws EEmxInvalidStateException, EEmxNwLnkOpFailedException {
		final long preWriteTs = stampOutTs ? UtlTime.now() : 0;
		final IOBuffer backingBuffer = buffer.getBackingBufferUnsafe();
		int size = buffer.getLength();

		final ByteBuffer flushBuffer = backingBuffer.takeBuffer();
		try {
			// Exposes only the bytes written so far, from offset 0 up to the current length.
			flushBuffer.position(0);
			flushBuffer.limit(size);
			flushBuffers[0] = flushBuffer;

			if (tracer.debug)
				tracer.log(tracePrefix + "Flush start [buffer length=" + size + " flushed to drain=" + flushedToDrain + "]",
					Tracer.Level.DEBUG);

			// Flush buffers
			while (size > 0) {
				// Write buffers
				if (tracer.debug)
					tracer.log(tracePrefix + "Writing buffers [size=" + size + "]", Tracer.Level.DEBUG);
				long numWritten = pep.write(flushBuffers, 1, waitCond);

				if (tracer.debug)
					tracer.log(tracePrefix + "Written buffers [bytes written=" + numWritten + "]", Tracer.Level.DEBUG);

				// A zero-byte write ends the loop and leaves the rest buffered for a later flush.
				if (numWritten == 0) {
					break;
				}
				size -= numWritten;
				flushedToDrain += numWritten;
				stats.numBytesFlushed += numWritten;
				if (size < 0) {
					throw new InternalError("Buffer size is negative after a flush!");
				}
			}

			if (tracer.debug)
				tracer.log(tracePrefix + "Flush complete [size=" + size + " flushed to drain=" + flushedToDrain + "]", Tracer.Level.DEBUG);
		} finally {
			backingBuffer.releaseBuffer();
		}

		if (size == 0) {
			if (tracer.debug)
				tracer.log(tracePrefix + "Buffer fully drained", Tracer.Level.DEBUG);
			// full drain, gradually adjust flush size based on amount drained.
			meanFlushSize = (int) Math.ceil(meanFlushSizeChangeLambda * flushedToDrain + (1 - meanFlushSizeChangeLambda) * meanFlushSize);
			stats.meanFlushSize = meanFlushSize;
			// The target size is the mean flush size, never below autoFlushSize and capped by
			// maxBufferSize when that is positive. Example: autoFlushSize 4096 and a mean of 3000
			// give 4096.
			int meanBufferSize = Math.min(Math.max(meanFlushSize, autoFlushSize), maxBufferSize > 0 ? maxBufferSize : Integer.MAX_VALUE);
			stats.meanBufferSize = meanBufferSize;
			int currentBufferCapacity = backingBuffer.getCapacity();
			int newBufferCapacity = currentBufferCapacity;
			// The capacity changes by one factor of two per drain. With capacity 8192, a target of
			// 20000 gives 16384, and a target of 3000 gives 4096.
			if (meanBufferSize > currentBufferCapacity) {
				newBufferCapacity = currentBufferCapacity * 2;
			} else if (meanBufferSize < newBufferCapacity / 2) {
				newBufferCapacity = currentBufferCapacity / 2;				
			}
			
			// Drain elastic buffer
			if (currentBufferCapacity != newBufferCapacity) {
				if (tracer.debug)
					tracer.log(tracePrefix + "Replacing first buffer [oldCapacity=" + currentBufferCapacity + " newCapacity=" + newBufferCapacity + "]", Tracer.Level.DEBUG);
				// Replace (dispose) first buffer with new buffer of right size
				buffer.reset(false);
				// Setting the length to the new capacity makes the backing buffer reach that size,
				// and setting it back to 0 leaves the buffer empty at that capacity.
				buffer.setLength(newBufferCapacity = IOBuffer.slabSize(newBufferCapacity));
				buffer.setLength(0);
				stats.numOutputBufBytesAllocated += newBufferCapacity;
			} else {
				if (tracer.debug)
					tracer.log(tracePrefix + "Old and new capacities the same. Retaining first buffer", Tracer.Level.DEBUG);
				// Otherwise reuse existing buffer
				buffer.setLength(0);
			}
			
			flushedToDrain = 0;
			if (tracer.debug)
				tracer.log(tracePrefix + "Post drain processing complete [buffer capacity=" + buffer + " buffer size=" + size + " flushed to drain=" + flushedToDrain + " mean flush size=" + meanFlushSize + "]", Tracer.Level.DEBUG);
		} else {
			// On a partial drain, the unsent bytes start at length minus size. Example: with a
			// length of 10000 and 6000 bytes written, the 4000 remaining bytes move from offset
			// 6000 to offset 0.
			if (tracer.debug)
				tracer.log(tracePrefix + "Buffers not fully drained [size=" + size + "]", Tracer.Level.DEBUG);
				
			// not a full drain, shift remaining bytes to the front of the buffer
			IOBuffer.copy(backingBuffer.getNativeAddress(), buffer.getLength() - size,
						backingBuffer.getNativeAddress(), 0, size);

			// set elastic buffer length to remaining size
			buffer.setLength(size);
		}
		if (stampOutTs) 
			stats.w.add(UtlTime.now()-preWriteTs);
		// True only when every buffered byte was written.
		return buffer.getLength() == 0;
	}
	
	final int getSize() {
		return buffer.getLength();
	}
}
