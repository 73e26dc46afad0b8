package com.prilavia.emx;

import java.io.IOException;

/**
 * Thrown when a network link operation fails; carries the I/O failure as its cause.
 */
public class EEmxNwLnkOpFailedException extends EEmxException {
	private static final long serialVersionUID = 1L;

	public EEmxNwLnkOpFailedException(String message, IOException cause) {
		super(message, cause);
	}
}
