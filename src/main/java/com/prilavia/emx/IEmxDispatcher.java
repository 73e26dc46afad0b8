package com.prilavia.emx;

/**
 * An event dispatcher: run() drives event handlers through events until stop() is called.
 */
public interface IEmxDispatcher extends Runnable {
	/**
	 * Dispatching parameters.
	 */
	public static class Params implements Cloneable {
		public static Params create() {
			return new Params();
		}

		@Override
		public Params clone() {
			try {
				return (Params) super.clone();
			}
			catch (CloneNotSupportedException e) {
				throw new InternalError(e);
			}
		}
	}

	/**
	 * Dispatches a user event once to its target; may be called from any thread.
	 */
	public void dispatch(IEmxUserEvent event);

	/**
	 * Enables an alarm or ready event; may be called from any thread.
	 */
	public void enable(IEmxEvent event);

	/**
	 * Disables an alarm or ready event; may be called from any thread.
	 */
	public void disable(IEmxEvent event);

	/**
	 * Makes run() return.
	 */
	public void stop();
}
