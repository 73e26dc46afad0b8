package com.prilavia.emx;

/**
 * A peer end-point that connected to a server end-point.
 */
public interface IEmxNwLnkClientEndpoint extends IEmxNwLnkPeerEndpoint {
}
