package com.prilavia.link.network;

import java.util.concurrent.atomic.LongAdder;

/**
 * The counters of a link end-point's input and output buffers.
 */
public final class LnkNwPeerEndpointStats {
	// input buffer
	public int inputBufSize;
	public long numInputBufAllocs;
	public long numInputBufBytesAllocated;
	public long numInputBufGrowths;
	public long numInputBufShrinks;
	public long numInputBufBytesCompacted;
	public long numNetworkReads;
	public long numReads;
	public long numBytesRead;
	public int meanReadSize;
	public long numPacketsRead;
	public int meanPacketSize;
	/** Time spent reading, in microseconds, while time-stamping. */
	public final LongAdder r = new LongAdder();

	// output buffer
	public long numPacketsEnqueued;
	public long numBytesEnqueued;
	public long numBytesFlushed;
	public int meanFlushSize;
	public int meanBufferSize;
	public long numOutputBufBytesAllocated;
	/** Time spent flushing, in microseconds, while time-stamping. */
	public final LongAdder w = new LongAdder();
}
