package com.prilavia.emx;

/**
 * The application-defined target of dispatched events.
 */
public interface IEmxEventHandler {
	/**
	 * Handles an event, on the thread running the dispatcher.
	 */
	public void onEvent(IEmxDispatcher dispatcher, IEmxEvent event);
}
