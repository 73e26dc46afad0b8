/*
 * Reads bytes from a network peer endpoint into one native buffer, cuts them into packets, and
 * passes each packet to an event handler. Each call to readDeserializeAndDispatch appends new
 * bytes after any partial packet left over from the previous call, deserializes every complete
 * packet it finds, and then sizes the buffer for the next read with recalcBufferSize. The buffer
 * grows when a pending packet does not fit or a read fills it, and shrinks when running averages
 * of read and packet size show it is more than twice too large. Leftover bytes are copied to
 * offset 0 of the buffer used next, and readPos records how many there are.
 */
package com.prilavia.link.network;

import com.prilavia.emx.EEmxInvalidStateException;
import com.prilavia.emx.EEmxNwLnkOpFailedException;
import com.prilavia.emx.EmxNwLnkOpWaitCond;
import com.prilavia.emx.IEmxDispatcher;
import com.prilavia.emx.IEmxNwLnkPeerEndpoint;
import com.prilavia.io.IOBuffer;
import com.prilavia.link.ILnkEventHandlerCore;
import com.prilavia.pkt.PktFactory;
import com.prilavia.pkt.PktHeader;
import com.prilavia.pkt.PktPacket;
import com.prilavia.pkt.PktUtils;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlListElement;
import com.prilavia.util.UtlTime;

import java.nio.ByteBuffer;

final class LnkNwPeerEndpointInputBuffer extends UtlListElement {

	private final int id;
	private final Tracer tracer;
	private final String tracePrefix;
	private IOBuffer buffer;
	private final LnkNwPeerEndpointStats stats;

	private final int minBufferSize;
	/**
	 * A configured value of 0 for either limit is stored as Integer.MAX_VALUE, which means no
	 * limit. The soft limit caps growth after a full read, and the hard limit is the largest
	 * single packet accepted.
	 */
	private final int maxBufferSizeSoft;
	private final int maxBufferSizeHard;
	private final int maxReadSpinTime;
	/**
	 * Count of unconsumed bytes at the front of the buffer, carried over from the last call; the
	 * next network read starts at this offset.
	 */
	private int readPos;

	/**
	 * Running averages in bytes, updated with their lambda weights and used only to decide whether
	 * to shrink.
	 */
	private int meanReadSize;
	private final double meanReadSizeChangeLambda;
	private int meanPacketSize;
	private final double meanPacketSizeChangeLambda;

	private final boolean shouldShrink;
	/**
	 * Fraction of capacity kept when shrinking; shrinkagePct 25 gives 0.75.
	 */
	private final double retainedOnShrinkage;
	
	private boolean stampInTs;

	LnkNwPeerEndpointInputBuffer(
		final String name,
		final int id,
		final Tracer tracer,
		final int minBufferSize,
		final int maxBufferSizeSoft,
		final int maxBufferSizeHard,
		final int maxReadSpinTime,
		final double meanReadSizeChangeLambda,
		final double meanPacketSizeChangeLambda,
		final boolean shouldShrink,
		final int shrinkagePct,
		final boolean stampInTs,
		final LnkNwPeerEndpointStats stats
	) {
		this.id = id;
		this.tracer = tracer;
		this.tracePrefix = "[ibuf #" + id + "] ";
		this.stats = stats;

		this.minBufferSize = minBufferSize;
		this.maxBufferSizeSoft = maxBufferSizeSoft == 0 ? Integer.MAX_VALUE : maxBufferSizeSoft;
		this.maxBufferSizeHard = maxBufferSizeHard == 0 ? Integer.MAX_VALUE : maxBufferSizeHard;
		this.maxReadSpinTime = maxReadSpinTime;

		this.meanReadSize = 0;
		this.meanReadSizeChangeLambda = meanReadSizeChangeLambda;
		this.meanPacketSize = 0;
		this.meanPacketSizeChangeLambda = meanPacketSizeChangeLambda;

		this.shouldShrink = shouldShrink;
		this.stampInTs = stampInTs;
		this.retainedOnShrinkage = ((double) (100 - shrinkagePct)) / 100;

		this.buffer = allocateBuffer(minBufferSize);

		tracer.log("Network Link Endpoint Configuration (Input Buffer)...", Tracer.Level.CONFIG);
		tracer.log("....link=" + name, Tracer.Level.CONFIG);
		tracer.log("........id=" + this.id, Tracer.Level.CONFIG);
		tracer.log("........minBufferSize=" + this.minBufferSize, Tracer.Level.CONFIG);
		tracer.log("........maxBufferSize {soft=" + this.maxBufferSizeSoft + ", hard=" + this.maxBufferSizeHard + "}", Tracer.Level.CONFIG);
		tracer.log("........maxReadSpinTime=" + this.maxReadSpinTime, Tracer.Level.CONFIG);
		tracer.log("........meanReadSizeChangeLambda=" + this.meanReadSizeChangeLambda, Tracer.Level.CONFIG);
		tracer.log("........meanPacketSizeChangeLambda=" + this.meanPacketSizeChangeLambda, Tracer.Level.CONFIG);
		tracer.log("........shouldShrink=" + shouldShrink, Tracer.Level.CONFIG);
		tracer.log("........retainedOnShrinkage=" + (int) (this.retainedOnShrinkage * 100) + "%", Tracer.Level.CONFIG);
		tracer.log("........stampInTs=" + stampInTs, Tracer.Level.CONFIG);
	}
	
	final void enableIOTimestamps(boolean enabled) {
		this.stampInTs = enabled;
	}

	/**
	 * The requested size goes through IOBuffer.slabSize first, so the stats record the size
	 * actually allocated rather than the size requested.
	 */
	private final IOBuffer allocateBuffer(int size) {
		IOBuffer buffer = IOBuffer.create(size = IOBuffer.slabSize(size));
		stats.inputBufSize = size;
		stats.numInputBufAllocs++;
		stats.numInputBufBytesAllocated += size;
		return buffer;
	}

	/**
	 * Keeps reading until the buffer is full. A zero-byte read ends the loop at once if this call
	 * has already read any bytes. Otherwise it spins until maxReadSpinTime has passed since the
	 * first empty read. With maxReadSpinTime 0 both times stay 0, so 0 - 0 >= 0 ends the loop
	 * after the first empty read.
	 */
	private final int read(ByteBuffer buffer, IEmxNwLnkPeerEndpoint pep, EmxNwLnkOpWaitCond waitCond)
		throws EEmxInvalidStateException, EEmxNwLnkOpFailedException {
		int startPos = buffer.position();
		int bytesRead = 0;
		int totalBytesRead = 0;
		long currentTime;
		long startTime = 0;
		while (buffer.remaining() > 0) {
			bytesRead = pep.read(buffer, waitCond);
			stats.numNetworkReads++;
			totalBytesRead += bytesRead;
			if (bytesRead == 0) {
				// if we read something, don't spin
				if (buffer.position() > startPos) {
					break;
				}
				// see if we've spun long enough
				currentTime = maxReadSpinTime > 0 ? UtlTime.now() : 0;
				if (startTime == 0) {
					startTime = currentTime;
				}
				
				if (currentTime - startTime >= maxReadSpinTime) {
					break;
				}
			}
		}
		return totalBytesRead;
	}

	/**
	 * Returns the capacity for the next buffer, or 0 to keep the current one. Growing for a
	 * pending packet wins over growing after a full read, and shrinking is considered only when
	 * neither applies.
	 */
	private final int recalcBufferSize(
		final int bytesRead,
		final int numDeserialized,
		final int remaining,
		final int lastPacketSerializedSize,
		final boolean fullBufferRead) {
		int bufferCapacity = buffer.getLength();
		int newSize = 0;
		// The packet at the head of the unread bytes needs more room than the buffer has, so the
		// buffer is sized to hold exactly that packet. It fails if the packet is larger than the
		// hard limit.
		if (lastPacketSerializedSize > bufferCapacity) {
			if (lastPacketSerializedSize > maxBufferSizeHard) {
				throw new RuntimeException(
					"Inbound packet size is greater than the hard upper limit of the inbound buffer [packetSize=" + lastPacketSerializedSize
						+ " maxBufferSize=" + maxBufferSizeHard + "]");
			}
			newSize = lastPacketSerializedSize;
			stats.numInputBufGrowths++;
			if (tracer.debug)
				tracer.log(
					tracePrefix + "Insufficient space in buffer to accomodate packet. Expanding buffer...(currentBufferSize="
						+ bufferCapacity + ", newBufferSize=" + newSize + ").",
					Tracer.Level.DEBUG);
		} else if (fullBufferRead && bufferCapacity < maxBufferSizeSoft) {
			// A full read suggests more data is waiting. For example, capacity 8192 with 8192
			// bytes read gives 16384, capped at the soft limit.
			newSize = Math.min(bufferCapacity + bytesRead, maxBufferSizeSoft);
			stats.numInputBufGrowths++;
			if (tracer.debug)
				tracer.log(
					tracePrefix
						+ "Sufficient space in buffer to accomodate packet but full buffer read. Expanding buffer...(currentBufferSize="
						+ bufferCapacity + ", newBufferSize=" + newSize + ").",
					Tracer.Level.DEBUG);
		} else if ((shouldShrink || bufferCapacity > maxBufferSizeSoft) && numDeserialized > 0 && bufferCapacity > minBufferSize) {
			// - didn't fully read the buffer
			// - the buffer is greater than at least twice that required
			// - didn't already expand buffer space
			if (((meanReadSize + remaining) * 2) < bufferCapacity && meanPacketSize * 2 < bufferCapacity
				&& lastPacketSerializedSize * 2 < bufferCapacity) {
				// Example: capacity 65536 with retention 0.75 gives 49152, never below
				// minBufferSize. When the result equals the current capacity, 0 is returned so the
				// buffer is kept.
				newSize = Math.max(minBufferSize, (int) Math.ceil(bufferCapacity * retainedOnShrinkage));
				if (newSize == bufferCapacity) {
					newSize = 0; // reset to same buffer
				}
				stats.numInputBufShrinks++;
				if (tracer.debug)
					tracer.log(
						tracePrefix + "Shrinking buffer...(currentBufferSize=" + bufferCapacity + ", newBufferSize=" + newSize + ")",
						Tracer.Level.DEBUG);
			}
		}
		return newSize;
	}

	/**
	 * Returns the number of packets dispatched in this call. If deserialization throws, the buffer
	 * is neither resized nor compacted and readPos is left unchanged.
	 */
	final int readDeserializeAndDispatch(
		final IEmxNwLnkPeerEndpoint pep, 
		final IEmxDispatcher dispatcher,
		final EmxNwLnkOpWaitCond waitCond, 
		final ILnkEventHandlerCore handler,
		final Tracer packetTracer
		) throws Exception {
		// Read into buffer
		final boolean fullBufferRead;
		int bytesRead;
		// The ByteBuffer view is released in finally, so it is returned even if the network read
		// throws.
		final ByteBuffer buffer = this.buffer.takeBuffer();
		int remaining = 0;
		try {
			long ts = stampInTs ? UtlTime.now() : 0;
			// Appending after the carried-over bytes keeps a partial packet whole across reads.
			buffer.position(readPos);
			if (tracer.debug)
				tracer.log(tracePrefix + "Reading from network [capacity=" + buffer.capacity() + " remaining=" + buffer.remaining() + "]...",
					Tracer.Level.DEBUG);
			bytesRead = read(buffer, pep, waitCond);
			// No space left means the read may have stopped early because of capacity, and
			// recalcBufferSize treats that as a reason to grow.
			fullBufferRead = buffer.remaining() == 0;
			if (stampInTs) {
				stats.r.add(UtlTime.now() - ts);
			}
			stats.numReads++;
			stats.numBytesRead += bytesRead;

			// Check read size if we read any bytes
			if (bytesRead > 0) {
				// The first sample seeds the average directly. After that, with lambda 0.25, an
				// average of 1000 and a read of 2000 give ceil(500 + 750) = 1250.
				stats.meanReadSize = meanReadSize = (meanReadSize == 0 ? bytesRead : (int) Math.ceil(
					meanReadSizeChangeLambda * bytesRead + (1 - meanReadSizeChangeLambda) * meanReadSize));
			}

			if (tracer.debug)
				tracer.log(
					tracePrefix + "Read complete [bytesRead=" + bytesRead + "(" + meanReadSize + ")" + " fullBufferRead=" + fullBufferRead
						+ "]",
					Tracer.Level.DEBUG);

			// The position counts the carried-over bytes plus the newly read ones, which is
			// everything valid from offset 0.
			remaining = buffer.position();
		} finally {
			this.buffer.releaseBuffer();
		}

		// Deserialize packets
		int pos = 0;
		int lastPacketSerializedSize = 0;
		int numDeserialized = 0;
		Exception failure = null;
		try {
			// The loop stops when preDeserialize returns 0 or less, or when the packet it reports
			// extends past the valid bytes. In the second case lastPacketSerializedSize keeps that
			// pending size, which lets recalcBufferSize grow the buffer to fit it.
			while ((lastPacketSerializedSize = PktHeader.preDeserialize(this.buffer, pos, remaining)) > 0
				&& (lastPacketSerializedSize <= remaining)) {
				// Deserialize the packet
				final long ts = stampInTs ? UtlTime.now() : 0;
				PktPacket packet = PktFactory.getInstance().createPacket(PktHeader.getBodyType(this.buffer, pos));
				packet.deserialize(this.buffer, pos, false);
				if (ts > 0)
					packet.setInTs(ts);
				// Stats
				numDeserialized++;
				stats.numPacketsRead++;
				stats.meanPacketSize = meanPacketSize = (meanPacketSize == 0 ? lastPacketSerializedSize : (int) Math.ceil(
					meanPacketSizeChangeLambda * lastPacketSerializedSize + (1 - meanPacketSizeChangeLambda) * meanPacketSize));
				if (tracer.debug)
					tracer.log(tracePrefix + "Packet deserialized [packetSize=" + lastPacketSerializedSize + "(" + meanPacketSize + ")]", Tracer.Level.DEBUG);
				// Dispatch the packet
				if (packetTracer.debug)
					packetTracer.log("[PTRACE.NWL<-] " + packet.getHeader(), Tracer.Level.DEBUG);
				if (handler != null) {
					if (tracer.debug)
						tracer.log(tracePrefix + "Dispatching packet...", Tracer.Level.DEBUG);
					// With a null handler, packets are still deserialized and counted but not
					// delivered.
					handler.onEvent(dispatcher, 5, packet);
				}
				// set offset and remaining for next iteration
				pos += lastPacketSerializedSize;
				remaining -= lastPacketSerializedSize;
			}
		} catch (Exception ex) {
			// Dumps the bytes from the failing packet to the end of the valid data before
			// rethrowing.
			PktUtils.dumpCorruptedSerializedPacket(
				tracePrefix + " Error deserializing packet from network link [" + ex.getMessage() + "]", buffer, pos, pos + remaining, ex,
				tracer);
			failure = ex;
			throw ex;
		} finally {
			if (tracer.debug)
				tracer.log(tracePrefix + "Deserialized " + numDeserialized + " packets (failure=" + failure + ")...", Tracer.Level.DEBUG);
		}

		// Recalculate buffer size (expand or shrink if needed)
		int newSize = recalcBufferSize(bytesRead, numDeserialized, remaining, lastPacketSerializedSize, fullBufferRead);

		// Get the input target buffer
		final IOBuffer newBuffer;
		if (newSize > 0) {
			newBuffer = allocateBuffer(newSize);
			if (tracer.debug)
				tracer.log(
					tracePrefix + "Allocating new buffer [oldSize=" + this.buffer.getLength() + " newSize=" + newSize + "]",
					Tracer.Level.DEBUG);
		} else {
			newBuffer = this.buffer;
			if (tracer.debug)
				tracer.log(tracePrefix + "Continuing with existing buffer.", Tracer.Level.DEBUG);
		}

		// Moves the unconsumed tail, such as a partial packet, to the front of whichever buffer is
		// used next, so the next read appends after it.
		if (remaining > 0) {
			IOBuffer.copy(this.buffer.getNativeAddress(), pos, newBuffer.getNativeAddress(), 0, remaining);
		}
		stats.numInputBufBytesCompacted += remaining;

		// dispose of old buffer (if not being reused)
		if (this.buffer != newBuffer) {
			this.buffer.dispose();
		}
		this.buffer = newBuffer;
		readPos = remaining;

		return numDeserialized;
	}
}
