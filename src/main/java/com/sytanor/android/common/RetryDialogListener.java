package com.sytanor.android.common;

import android.content.DialogInterface;

/**
 * Buttons of a retry dialog: the positive one retries, the negative one aborts.
 */
public abstract class RetryDialogListener implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			onRetryClick();
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			onAbortClick();
		}
	}

	protected void onRetryClick() {
	}

	protected void onAbortClick() {
	}
}
