/*
 * Builds a messenger bound to one client transport, with a processor that receives its events.
 */
package com.miletra.onboard.common.server;

public interface MessengerFactory<M extends Messenger, P extends MessageProcessor> {
	M create(P processor, ClientTransport socket) throws Exception;
}
