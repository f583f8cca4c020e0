/*
 * Defines the messages sent over a connection. Each message is written to a DataOutput as an int
 * ack id followed by fields specific to its subclass, and is read back in the same order.
 * Subclasses supply three hooks that must agree with each other: subWrite, subRead and
 * appendString. The nested variants carry, in turn: a success flag, a UTF string, an optional
 * status container, or nothing beyond the ack id.
 */
package com.miletra.onboard.common.server;

import java.io.DataInput;
import java.io.DataOutput;

public abstract class Message {
	
	/**
	 * The ack id pairs a sent message with the ack that answers it. The setter is package-private,
	 * so only code in this package, such as the messenger, assigns it before sending.
	 */
	private int ackId;
	
	void setAckId(int ackId) { this.ackId = ackId; }
	public int getAckId() { return ackId; }
	
	/**
	 * The ack id always comes first, so read() can take it before any subclass field. A body
	 * written in a different order than subRead expects would desynchronise every message that
	 * follows on the stream.
	 */
	public void write(DataOutput out) throws Exception {
		out.writeInt(ackId);
		subWrite(out);
	}
	
	public void read(DataInput in) throws Exception {
		ackId = in.readInt();
		subRead(in);
	}
	
	/**
	 * Produces the class name, the ack id, then the fields from appendString, each joined by '|'.
	 * For example, an ack with id 5 and success true gives "AckMessage|5|true".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName());
		sb.append('|').append(ackId);
		appendString(sb);
		return sb.toString();
	}
	
	/**
	 * subRead must consume exactly the bytes this writes, in the same order, because the next
	 * message is read from the same stream straight afterwards.
	 */
	protected abstract void subWrite(DataOutput out) throws Exception;
	
	protected abstract void subRead(DataInput in) throws Exception;
	
	protected abstract void appendString(StringBuilder sb);
	
	static class AckMessage extends Message {
		private boolean success;
		public AckMessage() { this(false); }
		public AckMessage(boolean success) { this.success = success; }
		
		public boolean isSuccess() { return success; }

		@Override
		protected void subWrite(DataOutput out) throws Exception {
			out.writeBoolean(success);
		}

		@Override
		protected void subRead(DataInput in) throws Exception {
			success = in.readBoolean();
		}

		@Override
		protected void appendString(StringBuilder sb) {
			sb.append('|').append(success);
		}
	}
	
	static class HandshakeMessage extends Message {
		private String message;
		/**
		 * The no-arg constructor exists so a receiver can make a blank instance for subRead to
		 * fill.
		 */
		public HandshakeMessage() { this(null); }
		public HandshakeMessage(String message) { this.message = message; }
		
		public String getMessage() { return message; }
		
		@Override
		protected void subWrite(DataOutput out) throws Exception {
			out.writeUTF(message);
		}

		@Override
		protected void subRead(DataInput in) throws Exception {
			message = in.readUTF();
		}

		@Override
		protected void appendString(StringBuilder sb) {
			sb.append('|').append(message);
		}
	}
	
	static class StatusMessage extends Message {
		private StatusContainer statusContainer;
		public StatusMessage() { this(null); }
		public StatusMessage(StatusContainer statusContainer) { this.statusContainer = statusContainer; }
		
		public StatusContainer getStatusContainer() { return statusContainer; }
		
		@Override
		protected void subWrite(DataOutput out) throws Exception {
			// Writes a presence flag, and the body only when a container is present. A present
			// container costs 1+4+4+8 = 17 bytes (flag, status id, port, timestamp); an absent one
			// costs only the 1-byte false flag.
			out.writeBoolean(statusContainer != null);
			if (statusContainer != null) {
				out.writeInt(statusContainer.getStatus().getId());
				out.writeInt(statusContainer.getPort());
				out.writeLong(statusContainer.getTimestamp());				
			}
		}

		@Override
		protected void subRead(DataInput in) throws Exception {
			if (in.readBoolean()) {
				LauncherServerStatus status = LauncherServerStatus.fromId(in.readInt());
				int port = in.readInt();
				long timestamp = in.readLong();
				statusContainer = new StatusContainer(status, port, timestamp);
			} else {
				statusContainer = null;
			}
		}

		@Override
		protected void appendString(StringBuilder sb) {
			// An absent container adds nothing, so the string ends after the ack id.
			if (statusContainer != null) {
				sb.append('|').append(statusContainer.getStatus());
				sb.append('|').append(statusContainer.getPort());
				sb.append('|').append(statusContainer.getTimestamp());
			}
		}
	}
	
	/**
	 * Disconnect and heartbeat messages have no body: on the wire they are only the message id and
	 * the ack id.
	 */
	static class DisconnectMessage extends Message {
		public DisconnectMessage() {}
		
		@Override
		protected void subWrite(DataOutput out) throws Exception {}

		@Override
		protected void subRead(DataInput in) throws Exception {}

		@Override
		protected void appendString(StringBuilder sb) {}
	}
	
	static class HeartbeatMessage extends Message {
		public HeartbeatMessage() {}
		
		@Override
		protected void subWrite(DataOutput out) throws Exception {}

		@Override
		protected void subRead(DataInput in) throws Exception {}

		@Override
		protected void appendString(StringBuilder sb) {}
	}
}
