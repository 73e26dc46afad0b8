package com.prilavia.emx;

/**
 * Thrown when an operation is attempted on an object in the wrong state, such as a closed end-point.
 */
public class EEmxInvalidStateException extends EEmxException {
	private static final long serialVersionUID = 1L;

	public EEmxInvalidStateException(String message) {
		super(message, null);
	}
}
