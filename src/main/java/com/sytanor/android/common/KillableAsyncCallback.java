package com.sytanor.android.common;

/**
 * Similar to {@link KillableWrapper} but it itself implements onFinish and is meant to be
 * used as callback for returners.
 *
 * @param <T>
 * type of the callback payload
 */
public abstract class KillableAsyncCallback<T> extends KillableWrapper<OnFinishCallback<T>>
		implements OnFinishCallback<T> {
	/**
	 * The callback is its own payload, so kill() makes isDead() true.
	 */
	public KillableAsyncCallback() {
		super(null);
		this.payload = this;
	}
}
