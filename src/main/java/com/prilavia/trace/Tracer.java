package com.prilavia.trace;

/**
 * A named tracer printing messages at or above its level to System.out.
 */
public final class Tracer {
	/** Trace levels, from the most to the least severe. */
	public enum Level {
		SEVERE, WARNING, INFO, CONFIG, DEBUG
	}

	private final String name;
	private volatile Level level;
	/** True exactly when the level is DEBUG. */
	public volatile boolean debug;

	public Tracer(String name) {
		this.name = name;
		setLevel(Level.INFO);
	}

	public final void setLevel(Level level) {
		this.level = level;
		this.debug = level == Level.DEBUG;
	}

	/**
	 * Prints "[name] message" when the given level is enabled.
	 */
	public final void log(String message, Level level) {
		if (level.ordinal() <= this.level.ordinal()) {
			System.out.println("[" + name + "] " + message);
		}
	}
}
