/*
 * Checks that the default implementation resolves to NIO and that each kind of bad endpoint
 * descriptor fails with its own exception. Also checks that a trace level is read from a system
 * property.
 */
package com.prilavia.emx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.prilavia.config.Config;
import com.prilavia.emx.EmxFactory.EmxImpl;
import com.prilavia.trace.Tracer;

import org.junit.Test;

public class EmxFactoryTest {

	@Test
	public void defaultImplementationAndDescriptorErrors() throws Exception {
		EmxFactory factory = EmxFactory.getInstance();
		assertEquals(EmxImpl.NIO, factory.getDefaultEmxImpl());
		try {
			// A null descriptor is rejected with IllegalArgumentException.
			factory.createNwLnkClientEndpoint(EmxImpl.DEFAULT, (String) null, null);
			fail();
		}
		catch (IllegalArgumentException expected) {
		}
		try {
			factory.createNwLnkServerEndpoint(EmxImpl.DEFAULT, "tcp:/localhost", null);
			fail();
		}
		catch (EEmxNwLnkDescriptorFormatException expected) {
			assertTrue(expected.getMessage().contains("tcp:/localhost"));
		}
		try {
			// Well-formed, but the udp type is rejected.
			factory.createNwLnkClientEndpoint(EmxImpl.DEFAULT, "udp://localhost:1", null);
			fail();
		}
		catch (EEmxNwLnkInvalidTypeException expected) {
		}
	}

	@Test
	public void traceLevelFromConfiguration() {
		Tracer tracer = new Tracer("test");
		try {
			System.setProperty("nv.test.trace", "debug");
			Config.setTraceLevel(tracer, "nv.test.trace");
			assertTrue(tracer.debug);
			// An unrecognized value must leave the debug level in place.
			System.setProperty("nv.test.trace", "loud");
			Config.setTraceLevel(tracer, "nv.test.trace");
			assertTrue(tracer.debug);
		}
		finally {
			// Cleared so the property cannot leak into later tests.
			System.clearProperty("nv.test.trace");
		}
	}
}
