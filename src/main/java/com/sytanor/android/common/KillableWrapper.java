package com.sytanor.android.common;

/**
 * Dead exactly when payload is null. Access is synchronized so a kill() is seen across threads.
 */
public class KillableWrapper<T> implements Killable {

	protected T payload;

	public KillableWrapper(T payload) {
		this.payload = payload;
	}

	public synchronized boolean isDead() {
		return payload == null;
	}

	public synchronized T getPayload() {
		return this.payload;
	}

	@Override
	public synchronized void kill() {
		payload = null; // de facto unmark as handler; Garbage collector will do the rest;
	}
}
