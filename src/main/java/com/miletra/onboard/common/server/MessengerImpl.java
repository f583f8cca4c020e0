/*
 * Runs a message connection over a client transport using two loops on an executor the caller
 * supplies. The read loop reads an int message id and dispatches to the handler registered for it.
 * The write loop drains a queue of write tasks, so every send goes out in queue order from a
 * single thread. sendMessage stamps each message with the id of a timeout expectation taken from
 * the transport, and the peer's ack with that id resolves the expectation. Read errors and failed
 * acks notify the disconnect listeners with true, except while a disconnect is in progress.
 */
package com.miletra.onboard.common.server;

import com.miletra.onboard.common.util.TaskFuture;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.SocketException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessengerImpl implements LauncherServerConstants, Messenger {
	/**
	 * Ids 1 and 2 are reserved for the built-in handlers. Registering either id again through
	 * addMessage replaces the built-in handler, because the map put overwrites.
	 */
	private final static int ACK_ID = 1;
	private final static int DISCONNECT_ID = 2;

	private static final Logger logger = LoggerFactory.getLogger("Messenger");

	private final ClientTransport socket;
	private final Collection<Consumer<Boolean>> disconnectListeners;
	private final LinkedBlockingQueue<Runnable> writeQueue;
	private final AtomicBoolean disconnecting;
	/**
	 * Starts true. disconnect sets it to false and then queues one last task, so a take() that is
	 * blocked returns and the loop can see the flag.
	 */
	private final AtomicBoolean writingMessages;
	private final Map<Integer, MessageInfo<? extends Message>> messageInfoMap;

	public MessengerImpl(ClientTransport socket) {
		this.socket = socket;
		this.disconnectListeners = new CopyOnWriteArrayList<>();
		this.writeQueue = new LinkedBlockingQueue<>();
		this.disconnecting = new AtomicBoolean(false);
		this.writingMessages = new AtomicBoolean(true);
		this.messageInfoMap = new HashMap<>();

		// The built-in handlers are registered with sendAck false, so an incoming ack is never
		// acknowledged back. Without this, acks would bounce between the peers.
		// processDisconnectMessage sends its ack explicitly instead.
		addMessage(ACK_ID, Message.AckMessage::new, this::processAckMessage, false);
		addMessage(DISCONNECT_ID, Message.DisconnectMessage::new, this::processDisconnectMessage, false);
	}

	@Override
	public void addDisconnectListener(Consumer<Boolean> listener) {
		disconnectListeners.add(listener);
	}

	@Override
	public void removeDisconnectListener(Consumer<Boolean> listener) {
		disconnectListeners.remove(listener);
	}

	@Override
	public <M extends Message> void addMessage(int messageId, Supplier<M> messageFactory, Predicate<M> consumer) {
		// Handlers registered through the public method always reply with an ack that carries the
		// handler's boolean result.
		addMessage(messageId, messageFactory, consumer, true);
	}

	private <M extends Message> void addMessage(int messageId, Supplier<M> messageFactory, Predicate<M> consumer, boolean sendAck) {
		messageInfoMap.put(messageId, new MessageInfo<>(this, messageFactory, consumer, sendAck));
	}

	@Override
	public boolean isConnected() {
		return socket.isConnected();
	}

	@Override
	public int getPort() {
		return socket.getPort();
	}

	@Override
	public void listen(Executor executor) throws Exception {
		if (!isConnected()) throw new IllegalStateException("not connected!");
		executor.execute(this::readMessages);
		executor.execute(this::writeMessages);
	}

	private void readMessages() {
		try {
			// Each pass reads the 4-byte message id and leaves the rest of the frame to the
			// handler. An unknown id throws, which ends the loop and fires an error disconnect,
			// since the rest of that frame cannot be skipped.
			while (isConnected()) {
				DataInputStream in = socket.getInput();
				int messageId = in.readInt();
				MessageInfo<?> messageInfo = messageInfoMap.get(messageId);
				if (messageInfo == null)
					throw new IllegalStateException("Unhandled message: " + messageId);
				messageInfo.process(in);
			}
		} catch (SocketException e) {
			// While disconnecting, both catch blocks stay silent, so closing the socket on purpose
			// is not reported as an error. A SocketException logs only its message; any other
			// throwable logs its stack trace.
			if (shouldProcessErrors()) {
				logger.error("{}|Error reading message: {}", getPort(), e.getMessage());
				fireDisconnectRequired(true);
			}
		} catch (Throwable e) {
			if (shouldProcessErrors()) {
				logger.error(Integer.toString(getPort()) + "|Error reading message", e);
				fireDisconnectRequired(true);
			}			
		}
	}
	
	/**
	 * Reuses the ack id of the incoming message, so the peer can match this ack to the expectation
	 * it created for that id.
	 */
	protected final void sendAck(int ackId, boolean success) {
		Message.AckMessage message = new Message.AckMessage(success);
		message.setAckId(ackId);
		send(ACK_ID, message);
	}

	private boolean processAckMessage(Message.AckMessage msg) {
		if (msg.isSuccess()) {
			// A successful ack resolves the matching expectation. A failed ack does not fail the
			// expectation; it fires an error disconnect instead, and the expectation stays pending
			// until it times out or is terminated.
			socket.notifyExpectationSatisfied(msg.getAckId());
		} else {
			if (shouldProcessErrors()) {
				logger.error("{}|Message failure: {}", getPort(), msg.getAckId());
				fireDisconnectRequired(true);
			}
		}
		return true;
	}
	
	@Override
	public TaskFuture sendMessage(String name, int messageId, Message message) {
		// Order matters here. The expectation is created first so its id can be stamped on the
		// message, the message is queued, and then the timeout starts from the moment the message
		// was queued. The returned future completes on the matching ack, on the timeout, or on
		// termination.
		TimeoutExpectation expectation = socket.createExpectation(name, true);
		int ackId = expectation.getId();
		message.setAckId(ackId);
		send(messageId, message);
		expectation.submit(DEFAULT_TIMEOUT);
		return expectation.createWait();
	}

	private TaskFuture sendDisconnect() {
		return sendMessage("OUT_disconnect", DISCONNECT_ID, new Message.DisconnectMessage());
	}
	
	/**
	 * The ack is queued before the listeners are told, so it is already waiting in the write queue
	 * while they react. The false argument marks this as a requested disconnect, not an error.
	 */
	private boolean processDisconnectMessage(Message.DisconnectMessage msg) {
		sendAck(msg.getAckId(), true);
		fireDisconnectRequired(false);
		return true;
	}
	
	private void writeMessages() {
		try {
			while (writingMessages.get()) {
				Runnable next = writeQueue.take();
				if (next != null) next.run();
			}
		} catch (Throwable e) {
			if (shouldProcessErrors()) {
				logger.error(Integer.toString(getPort()) + "|Error processing write queue", e);
				fireDisconnectRequired(true);
			}
		}	
	}
	
	@Override
	public void disconnect(boolean sendMessage) {
		// compareAndSet lets only one caller run the body. Setting the flag also mutes error
		// reporting from the read and write loops while the socket closes.
		if (isConnected() && disconnecting.compareAndSet(false, true)) {
			try {
				logger.info("{}|Disconnecting", getPort());
				// The write loop is still running at this point, so the disconnect message can go
				// out and its ack can be awaited. The wait ends on the ack, on the timeout, or on
				// termination of the expectation.
				if (sendMessage) sendDisconnect().waitUntilComplete();
				socket.disconnect();
			} catch (Throwable e) {
				logger.error(Integer.toString(getPort()) + "|Error disconnecting", e);
			} finally {
				// Clearing the flag and then offering a final task wakes the writer. Tasks queued
				// earlier still run first, because the queue is FIFO.
				writingMessages.set(false);
				writeQueue.offer(() -> { logger.info("{}|Write queue finished", getPort()); });
			}
		}		
	}

	protected void send(int messageId, Message message) {
		// Only queues the write, which happens later on the writer thread. Each frame is the int
		// message id, then the ack id, then the body, flushed once per message.
		writeQueue.offer(() -> {
			try {
				logger.info("{}|Sending message: {}", getPort(), message);
				DataOutputStream output = socket.getOutput();
				output.writeInt(messageId);
				message.write(output);
				output.flush();
			} catch (SocketException e) {
				logger.error("{}|Error writing message: {}, {}", getPort(), message, e.getMessage());
				fireDisconnectRequired(true);
			} catch (Throwable e) {
				logger.error(Integer.toString(getPort()) + "|Error writing message: " + message, e);
				fireDisconnectRequired(true);
			}
		});
	}

	private void fireDisconnectRequired(boolean error) {
		// Listeners run on whichever thread found the event. The copy-on-write list lets a
		// listener remove itself during the loop.
		for (Consumer<Boolean> consumer : disconnectListeners) consumer.accept(error);
	}
	
	private boolean shouldProcessErrors() {
		return !disconnecting.get();
	}

	/**
	 * Pairs a factory for a blank message with its handler and a flag saying whether to reply with
	 * an ack.
	 */
	private static class MessageInfo<M extends Message> {
		private final MessengerImpl source;
		private final Supplier<M> messageFactory;
		private final Predicate<M> consumer;
		private final boolean sendAck;

		public MessageInfo(MessengerImpl source, Supplier<M> messageFactory, Predicate<M> consumer, boolean sendAck) {
			this.source = source;
			this.messageFactory = messageFactory;
			this.consumer = consumer;
			this.sendAck = sendAck;
		}

		public void process(DataInputStream in) throws Exception {
			// success stays false if the read or the handler throws, and the finally block still
			// sends a failed ack before the exception reaches readMessages. If the read failed
			// before the ack id was read, that ack carries the default id 0.
			boolean success = false;
			M message = messageFactory.get();
			try {
				message.read(in);
				logger.info("{}|Message received: {}", source.getPort(), message);
				success = consumer.test(message);
			} finally {
				if (sendAck) {
					int ackId = message.getAckId();
					source.sendAck(ackId, success);
				}
			}			
		}		
	}
}
