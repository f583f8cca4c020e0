/*
 * Describes a connection that exchanges typed messages. listen starts its work on an executor,
 * handlers are registered per message id, and sendMessage returns a future that completes when the
 * ack arrives. Disconnect listeners receive a Boolean error flag.
 */
package com.miletra.onboard.common.server;

import com.miletra.onboard.common.util.TaskFuture;

import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

public interface Messenger {
	boolean isConnected();

	int getPort();

	void listen(Executor executor) throws Exception;

	void disconnect(boolean sendMessage);
	
	void addDisconnectListener(Consumer<Boolean> listener);
	
	void removeDisconnectListener(Consumer<Boolean> listener);
	
	<M extends Message> void addMessage(int messageId, Supplier<M> messageFactory, Predicate<M> consumer);

	TaskFuture sendMessage(String name, int messageId, Message message);

}
