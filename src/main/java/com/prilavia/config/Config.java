package com.prilavia.config;

import com.prilavia.trace.Tracer;

/**
 * Configuration values, read from the system properties.
 */
public final class Config {
	private Config() {
	}

	/**
	 * Returns the value of the given property, or def when it is not set.
	 */
	public static String getValue(String key, String def) {
		return System.getProperty(key, def);
	}

	/**
	 * Sets the tracer's level from the given property when it names a level (in any case); an
	 * unknown name leaves the level as it was.
	 */
	public static void setTraceLevel(Tracer tracer, String key) {
		String value = getValue(key, null);
		if (value != null) {
			try {
				tracer.setLevel(Tracer.Level.valueOf(value.toUpperCase()));
			}
			catch (IllegalArgumentException iae) {
			}
		}
	}
}
