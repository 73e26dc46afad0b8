package com.prilavia.link.network;

import com.prilavia.config.Config;
import com.prilavia.emx.EEmxException;
import com.prilavia.emx.EEmxNwLnkClosedGracefullyException;
import com.prilavia.emx.EmxNwLnkOpWaitCond;
import com.prilavia.emx.IEmxDispatcher;
import com.prilavia.emx.IEmxEvent;
import com.prilavia.emx.IEmxEventHandler;
import com.prilavia.emx.IEmxNwLnkPeerEndpoint;
import com.prilavia.link.ILnkEventHandlerCore;
import com.prilavia.pkt.PktPacket;
import com.prilavia.trace.Tracer;

/**
 * A packet link over a peer end-point: inbound packets are read, deserialized and dispatched to
 * the handler on read-ready; outbound packets are serialized and flushed, on write-ready while
 * bytes remain.
 * <p>
 * Buffer settings are read from the configuration properties nv.link.network.&lt;setting&gt;.
 * send and flush may be called from any thread.
 * </p>
 */
public final class LnkNwPeerEndpoint implements IEmxEventHandler {
	private static final String CONFIG_PREFIX = "nv.link.network.";

	private final Tracer tracer;
	private final Tracer packetTracer;
	private final IEmxNwLnkPeerEndpoint pep;
	private final IEmxDispatcher dispatcher;
	private final ILnkEventHandlerCore handler;
	private final LnkNwPeerEndpointStats stats;
	private final LnkNwPeerEndpointInputBuffer input;
	private final LnkNwPeerEndpointOutputBuffer output;

	public LnkNwPeerEndpoint(String name, int id, IEmxNwLnkPeerEndpoint pep, IEmxDispatcher dispatcher, ILnkEventHandlerCore handler)
		throws EEmxException {
		this.tracer = new Tracer(name);
		Config.setTraceLevel(tracer, CONFIG_PREFIX + "trace");
		this.packetTracer = new Tracer(name);
		Config.setTraceLevel(packetTracer, CONFIG_PREFIX + "ptrace");
		this.pep = pep;
		this.dispatcher = dispatcher;
		this.handler = handler;
		this.stats = new LnkNwPeerEndpointStats();
		this.input = new LnkNwPeerEndpointInputBuffer(name, id, tracer,
			intValue("minBufferSize", 8192),
			intValue("maxBufferSizeSoft", 131072),
			intValue("maxBufferSizeHard", 0),
			intValue("maxReadSpinTime", 0),
			Double.parseDouble(Config.getValue(CONFIG_PREFIX + "meanReadSizeChangeLambda", "0.1")),
			Double.parseDouble(Config.getValue(CONFIG_PREFIX + "meanPacketSizeChangeLambda", "0.1")),
			Boolean.parseBoolean(Config.getValue(CONFIG_PREFIX + "shouldShrink", "false")),
			intValue("shrinkagePct", 25),
			false,
			stats);
		this.output = new LnkNwPeerEndpointOutputBuffer(name, tracer, intValue("autoFlushSize", 8192), intValue("maxBufferSize", 0), false, stats);
		pep.configureBlocking(false);
		pep.getReadReadyEvent().setTarget(this);
		pep.getWriteReadyEvent().setTarget(this);
		dispatcher.enable(pep.getReadReadyEvent());
	}

	private static int intValue(String name, int def) {
		return Integer.parseInt(Config.getValue(CONFIG_PREFIX + name, String.valueOf(def)));
	}

	/**
	 * Serializes the packet, flushing when the output buffer asks for it.
	 */
	public final synchronized void send(PktPacket packet) throws EEmxException {
		if (output.serialize(packet)) {
			flush();
		}
	}

	/**
	 * Writes what the socket takes now; write-ready finishes the rest.
	 */
	public final synchronized void flush() throws EEmxException {
		if (!output.flush(pep, EmxNwLnkOpWaitCond.NO_WAIT)) {
			dispatcher.enable(pep.getWriteReadyEvent());
		}
	}

	/**
	 * A closure or failure while reading or flushing closes the link.
	 */
	@Override
	public final void onEvent(IEmxDispatcher dispatcher, IEmxEvent event) {
		try {
			if (event == pep.getReadReadyEvent()) {
				input.readDeserializeAndDispatch(pep, dispatcher, EmxNwLnkOpWaitCond.NO_WAIT, handler, packetTracer);
			}
			else {
				synchronized (this) {
					if (output.flush(pep, EmxNwLnkOpWaitCond.NO_WAIT)) {
						dispatcher.disable(event);
					}
				}
			}
		}
		catch (Exception ex) {
			tracer.log("Closing link [" + ex + "]", ex instanceof EEmxNwLnkClosedGracefullyException ? Tracer.Level.INFO : Tracer.Level.SEVERE);
			try {
				close();
			}
			catch (EEmxException closeEx) {
				tracer.log("Close failed [" + closeEx + "]", Tracer.Level.WARNING);
			}
		}
	}

	public final void enableIOTimestamps(boolean enabled) {
		input.enableIOTimestamps(enabled);
		synchronized (this) {
			output.enableIOTimestamps(enabled);
		}
	}

	public final LnkNwPeerEndpointStats getStats() {
		return stats;
	}

	/**
	 * Closes the end-point; its ready events end with it.
	 */
	public final void close() throws EEmxException {
		pep.close();
	}
}
