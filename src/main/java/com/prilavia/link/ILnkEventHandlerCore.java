package com.prilavia.link;

import com.prilavia.emx.IEmxDispatcher;

/**
 * The handler of link events; type 5 carries an inbound PktPacket.
 */
public interface ILnkEventHandlerCore {
	public void onEvent(IEmxDispatcher dispatcher, int type, Object event);
}
