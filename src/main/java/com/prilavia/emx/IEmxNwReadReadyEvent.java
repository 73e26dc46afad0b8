package com.prilavia.emx;

/**
 * A network event, dispatched to its target while its end-point has data to read and the event is enabled.
 */
public interface IEmxNwReadReadyEvent extends IEmxEvent {
}
