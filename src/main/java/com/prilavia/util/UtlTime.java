package com.prilavia.util;

/**
 * Time utilities.
 */
public final class UtlTime {
	private UtlTime() {
	}

	/**
	 * Returns the current time in microseconds from an arbitrary origin.
	 */
	public static long now() {
		return System.nanoTime() / 1000;
	}
}
