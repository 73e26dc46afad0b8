package com.prilavia.emx;

/**
 * A network event, dispatched to its target while its end-point can be written and the event is enabled.
 */
public interface IEmxNwWriteReadyEvent extends IEmxEvent {
}
