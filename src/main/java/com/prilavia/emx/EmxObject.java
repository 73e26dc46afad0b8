package com.prilavia.emx;

import com.prilavia.trace.Tracer;

/**
 * The base of EMX objects, each with a tracer named after its class.
 */
public abstract class EmxObject {
	protected final Tracer tracer = new Tracer(getClass().getSimpleName());
}
