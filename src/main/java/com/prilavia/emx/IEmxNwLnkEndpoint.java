package com.prilavia.emx;

/**
 * A network link end-point.
 */
public interface IEmxNwLnkEndpoint {
	/**
	 * Sets the end-point's blocking mode; end-points start blocking.
	 *
	 * @throws EEmxInvalidStateException if this endpoint is not open
	 * @throws EEmxNwLnkOpFailedException if the I/O operation failed.
	 */
	public void configureBlocking(boolean block)
		throws EEmxInvalidStateException, EEmxNwLnkOpFailedException;

	/**
	 * Closes this end-point.
	 *
	 * @throws EEmxInvalidStateException if this endpoint is not open
	 * @throws EEmxNwLnkOpFailedException if the I/O operation failed.
	 */
	public void close()
		throws EEmxInvalidStateException, EEmxNwLnkOpFailedException;
}
