package com.prilavia.emx;

/**
 * Thrown when the remote peer has closed the link gracefully (end of stream).
 */
public class EEmxNwLnkClosedGracefullyException extends EEmxNwLnkOpFailedException {
	private static final long serialVersionUID = 1L;

	public EEmxNwLnkClosedGracefullyException() {
		super("link closed gracefully", null);
	}
}
