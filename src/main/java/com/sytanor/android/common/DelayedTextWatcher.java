/*
 * Debounces text edits: each afterTextChanged removes the pending message and posts a new one
 * holding the Editable after delayMillis, so onAfterDelay runs only once edits pause that long. As
 * a Handler it is bound to the Looper of the thread that constructs it, and onAfterDelay runs on
 * that thread.
 */
package com.sytanor.android.common;

import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;

public abstract class DelayedTextWatcher extends Handler implements TextWatcher {

	final long delayMillis;
	final static int MESSAGE_ID = 0;

	public abstract void onAfterDelay(Editable text);

	public DelayedTextWatcher(long delayMillis) {
		super();
		this.delayMillis = delayMillis;
	}

	@Override
	public void handleMessage(Message msg) {
		onAfterDelay((Editable) msg.obj);
	}

	@Override
	public void afterTextChanged(Editable s) {
		stop();
		Message msg = new Message();
		msg.what = MESSAGE_ID;
		// The Editable is the live buffer, so onAfterDelay sees its content at delivery, not at
		// posting.
		msg.obj = s;
		sendMessageDelayed(msg, delayMillis);
	}

	/**
	 * Callers can drop a pending callback, for example before the screen goes away.
	 */
	public void stop() {
		// cancel all delayed tasks
		removeMessages(MESSAGE_ID);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

}
