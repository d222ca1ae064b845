package com.sytanor.android.common;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;

import org.junit.Test;

public class RetryDialogListenerTest {

	@Test
	public void positiveRetriesAndNegativeAborts() {
		final StringBuilder clicks = new StringBuilder();
		RetryDialogListener listener = new RetryDialogListener() {
			@Override
			protected void onRetryClick() {
				clicks.append("retry ");
			}

			@Override
			protected void onAbortClick() {
				clicks.append("abort ");
			}
		};
		listener.onClick(null, DialogInterface.BUTTON_POSITIVE);
		listener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
		listener.onClick(null, DialogInterface.BUTTON_NEUTRAL);
		assertEquals("retry abort ", clicks.toString());
	}
}
