package com.prilavia.emx;

/**
 * The wait condition of a link read or write.
 */
public enum EmxNwLnkOpWaitCond {
	/** One attempt, which may move no bytes. */
	NO_WAIT
}
