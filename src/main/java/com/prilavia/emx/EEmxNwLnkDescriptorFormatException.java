package com.prilavia.emx;

/**
 * Thrown when a link descriptor string cannot be parsed.
 */
public class EEmxNwLnkDescriptorFormatException extends EEmxException {
	private static final long serialVersionUID = 1L;

	public EEmxNwLnkDescriptorFormatException(String descriptor) {
		super("Malformed link descriptor [" + descriptor + "]", null);
	}
}
