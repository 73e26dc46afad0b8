/*
 * One shared factory; each call returns a new packet of the given body type.
 */
package com.prilavia.pkt;

/**
 * Creates packets.
 */
public final class PktFactory {
	private static final PktFactory instance = new PktFactory();

	private PktFactory() {
	}

	public static PktFactory getInstance() {
		return instance;
	}

	public final PktPacket createPacket(int bodyType) {
		return new PktPacket(bodyType);
	}
}
