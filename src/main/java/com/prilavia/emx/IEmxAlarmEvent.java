package com.prilavia.emx;

/**
 * An alarm event, dispatched to its target every interval while enabled on a dispatcher.
 */
public interface IEmxAlarmEvent extends IEmxEvent {
}
