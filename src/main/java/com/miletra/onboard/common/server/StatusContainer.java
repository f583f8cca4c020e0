/*
 * Holds an immutable server status snapshot: the status, a port and a timestamp. Equality, hashing
 * and ordering are defined over all three.
 */
package com.miletra.onboard.common.server;

public class StatusContainer implements Comparable<StatusContainer> {
	private final LauncherServerStatus status;
	private final int port;
	private final long timestamp;
	
	public StatusContainer(LauncherServerStatus status, int port, long timestamp) {
		this.status = status;
		this.port = port;
		this.timestamp = timestamp;
	}

	public LauncherServerStatus getStatus() { return status; }
	public int getPort() { return port; }
	public long getTimestamp() { return timestamp; }

	@Override
	public int compareTo(StatusContainer that) {
		// Orders first by timestamp, oldest first. For equal timestamps, a positive port comes
		// before a port of zero or less. For example, (t=5, port 0) against (t=5, port 8080):
		// Boolean.compare(false, true) is -1, negated to 1, so the 8080 entry sorts first. After
		// that, ports are compared in ascending order by subtraction.
		int compare = Long.compare(this.timestamp, that.timestamp);
		if (compare == 0) compare = -Boolean.compare(this.port > 0, that.port > 0);
		if (compare == 0) compare = this.port - that.port;
		return compare;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + port;
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		StatusContainer other = (StatusContainer) obj;
		if (port != other.port)
			return false;
		// The status is compared by reference, which is consistent with the null-safe hashCode.
		if (status != other.status)
			return false;
		if (timestamp != other.timestamp)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return new StringBuilder().append(status).append('|').append(port).append('|').append(timestamp).toString();
	}
}
