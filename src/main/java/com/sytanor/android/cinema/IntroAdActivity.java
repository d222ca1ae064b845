/*
 * Shows an intro ad in full screen from a WebView prepared elsewhere and passed in through the
 * static webView field; without one the activity finishes at once. The WebView takes the place of
 * the layout's placeholder, the screen is locked to portrait, an optional timer closes the
 * activity, and the ad's display time is recorded. Web links open outside the app and close the
 * ad, and onDestroy frees the WebView.
 */
package com.sytanor.android.cinema;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.sytanor.android.R;
import com.sytanor.android.data.flat.UserSession;

public class IntroAdActivity extends FragmentActivity {

	/**
	 * Key passed to setAdTimestamp when the ad is shown.
	 */
	public static final String INTRO_AD = "androidIntro.pl_PL";

	public static final String INTENT_EXTRA_WEBVIEW = "webView";
	public static final String INTENT_EXTRA_HTML = "html";
	public static final String INTENT_EXTRA_AUTOCLOSE_INTERVAL_SECS = "closeIntervalSecs";
	/**
	 * Marks a missing auto-close extra.
	 */
	private static final int NO_INTERVAL_GIVEN = -100;

	/**
	 * Must be set before the activity starts; onDestroy destroys it and sets it to null.
	 */
	public static WebView webView;
	private View.OnTouchListener webViewClickInterceptor;
	private ImageView closeAd;
	private Handler handler = new Handler();

	private int previousOrientation;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (webView == null) {
			finish();
		} else {

			// Saved so onStop can restore it after the portrait lock.
			previousOrientation = getRequestedOrientation();
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			initUI();
			int autoCloseIntervalSecs = getIntent().getIntExtra(INTENT_EXTRA_AUTOCLOSE_INTERVAL_SECS, NO_INTERVAL_GIVEN);

			if (autoCloseIntervalSecs != NO_INTERVAL_GIVEN) {
				// Zero or negative intervals disable auto-close; 5 gives a 5000 ms delay.
				if (autoCloseIntervalSecs > 0) {
					handler.postDelayed(autoClose, autoCloseIntervalSecs * 1000);
				}
			}

			UserSession.getInstance().setAdTimestamp(INTRO_AD);

		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		setRequestedOrientation(previousOrientation);
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			// Same root lookup as initUI: the first child of the content view.
			ViewGroup root = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
			root.removeView(webView);
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	private Runnable autoClose = new Runnable() {

		@Override
		public void run() {
			finish();
		}
	};

	private void initUI() {
		setContentView(R.layout.ad_activity);

		// The layout's placeholder WebView is removed and its layout params are reused for the
		// shared one, which is inserted at index 0 beneath any later siblings.
		ViewGroup root = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
		WebView webSurrogate = (WebView) findViewById(R.id.webView);
		root.removeView(webSurrogate);
		// detach the shared webView from its previous parent before reusing it here
		ViewGroup originalParent = (ViewGroup) webView.getParent();
		if (originalParent != null) {
			originalParent.removeView(webView);
		}
		root.addView(webView, 0);
		webView.setLayoutParams(webSurrogate.getLayoutParams());
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webViewClickInterceptor = new WebViewClickInterceptor();
		webView.setOnTouchListener(webViewClickInterceptor);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean result = false;
				// Only http and https links open in an external viewer and close the ad; other
				// URLs stay in the WebView.
				if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					finish();
					result = true;
				}
				return result;
			}
		});

		closeAd = (ImageView) findViewById(R.id.closeAdImageView);
		closeAd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Turns a touch into a click only when the pointer stays within the threshold of where it went
	 * down.
	 */
	private class WebViewClickInterceptor implements View.OnTouchListener {

		static final float MOVE_THRESHOLD_DP = 2;
		float downPosX, downPosY;
		boolean moveOccured;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning false for down and move lets the WebView handle them as usual.
			boolean result = false;
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					moveOccured = false;
					downPosX = event.getX();
					downPosY = event.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					if (Math.abs(event.getX() - downPosX) > MOVE_THRESHOLD_DP || Math.abs(event.getY() - downPosY) > MOVE_THRESHOLD_DP) {
						moveOccured = true;
					}
					break;
				case MotionEvent.ACTION_UP:
					if (!moveOccured) {
						result = v.performClick(); // passes the click on to the webView
					}
					break;
			}

			return result;
		}
	}

	@Override
	public void finish() {
		// Removes a queued auto-close so it does not run after a manual close.
		handler.removeCallbacks(autoClose);
		super.finish();
	}
}
