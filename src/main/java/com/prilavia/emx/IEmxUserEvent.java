package com.prilavia.emx;

/**
 * A user event, dispatched once to its target each time it is passed to IEmxDispatcher.dispatch.
 */
public interface IEmxUserEvent extends IEmxEvent {
}
