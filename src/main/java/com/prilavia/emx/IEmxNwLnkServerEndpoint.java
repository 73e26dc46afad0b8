package com.prilavia.emx;

/**
 * A listening end-point that accepts peer end-points.
 */
public interface IEmxNwLnkServerEndpoint extends IEmxNwLnkEndpoint {
	/**
	 * Accepts a connection.
	 *
	 * @return the accepted peer end-point, or null when non-blocking and none is waiting
	 * @throws EEmxInvalidStateException if this endpoint is not open
	 * @throws EEmxNwLnkOpFailedException if the I/O operation failed.
	 */
	public IEmxNwLnkPeerEndpoint accept()
		throws EEmxInvalidStateException, EEmxNwLnkOpFailedException;
}
