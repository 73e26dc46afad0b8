package com.prilavia.emx;

/**
 * An event dispatched to its target handler, with an application attachment.
 */
public interface IEmxEvent {
	public void setTarget(IEmxEventHandler target);

	public IEmxEventHandler getTarget();

	public void setAttachment(Object attachment);

	public Object getAttachment();
}
