package com.prilavia.emx;

/**
 * The base of EMX checked exceptions.
 */
public class EEmxException extends Exception {
	private static final long serialVersionUID = 1L;

	public EEmxException(String message, Throwable cause) {
		super(message, cause);
	}
}
