/*
 * Receives connection events: a required disconnect flagged as error or not, a valid handshake,
 * and a server status update.
 */
package com.miletra.onboard.common.server;

public interface MessageProcessor {
	void onDisconnectRequired(boolean error);
	
	void onValidHandshakeReceived();
	
	void onServerStatus(StatusContainer status);
}
