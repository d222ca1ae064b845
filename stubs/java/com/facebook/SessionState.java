// Stand-in for the Facebook Android SDK 3.x class SessionState (sign-in service, not rebuilt).
// Only the states the stand-in Session goes through.
package com.facebook;

public enum SessionState {
	CREATED(false, false),
	OPENING(false, false),
	OPENED(true, false),
	CLOSED_LOGIN_FAILED(false, true),
	CLOSED(false, true);

	private final boolean opened;
	private final boolean closed;

	SessionState(boolean opened, boolean closed) {
		this.opened = opened;
		this.closed = closed;
	}

	public boolean isOpened() {
		return opened;
	}

	public boolean isClosed() {
		return closed;
	}
}
