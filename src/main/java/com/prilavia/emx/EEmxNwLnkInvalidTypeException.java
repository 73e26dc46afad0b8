package com.prilavia.emx;

/**
 * Thrown when a link descriptor names a type the implementation does not support.
 */
public class EEmxNwLnkInvalidTypeException extends EEmxException {
	private static final long serialVersionUID = 1L;

	public EEmxNwLnkInvalidTypeException(String type) {
		super("Unsupported link type [" + type + "]", null);
	}
}
