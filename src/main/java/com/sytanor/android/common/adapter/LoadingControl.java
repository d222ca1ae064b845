/*
 * Defines the list footer that LoadingListWrapper moves through the states of loading a page, with
 * a default that puts an inflated layout inside a FrameLayout. init must run first, because it
 * builds the views and stores the wrapper that the other methods read. The wrapper calls
 * setLoading before each page request, then setLoaded, setError or setCancelled when the request
 * ends. Tapping the error text asks the wrapper to load the next page again.
 */
package com.sytanor.android.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sytanor.android.R;

/**
 * Komponent odpowiedzialny za generowanie UI dla wizualizacji ładowania kolejnej strony. Używany jako footerView listview w
 * {@link LoadingListWrapper}. Default: prosty progressbar z przyciskiem retry przy błedzie.
 * 
 */
public interface LoadingControl {
	void setLoading();

	void setLoaded();

	void setError(Throwable t, String message);

	void setCancelled();

	void init(LoadingListWrapper<?> listWrapper, ListView listView);

	View asView();

	// ----------------------------------- Default impl -----------------------------------
	public class Impl implements LoadingControl {
		LoadingListWrapper<?> listWrapper;

		private View vInner;
		/**
		 * The frame stays attached as the footer while only the inner view changes visibility.
		 */
		private FrameLayout vFrame;

		private TextView vError;
		private View vLoading;

		private final View.OnClickListener onErrorClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listWrapper.loadMore();
			}
		};

		@Override
		public void setLoading() {
			vLoading.setVisibility(View.VISIBLE);
			vError.setVisibility(View.GONE);
			vInner.setVisibility(View.VISIBLE);
		}

		@Override
		public void setLoaded() {
			// GONE collapses the footer once everything is loaded; INVISIBLE keeps its height
			// while more pages remain.
			vInner.setVisibility(listWrapper.isFullyLoaded() ? View.GONE : View.INVISIBLE);
		}

		@Override
		public void setError(Throwable t, String message) {
			// The throwable and message are not shown; a fixed string resource is used instead.
			vError.setText(R.string.load_control_error);
			vLoading.setVisibility(View.GONE);
			vError.setVisibility(View.VISIBLE);
			vInner.setVisibility(View.VISIBLE);
		}

		@Override
		public void setCancelled() {
			vError.setText(R.string.load_control_cancelled);
			vLoading.setVisibility(View.GONE);
			vError.setVisibility(View.VISIBLE);
			vInner.setVisibility(View.VISIBLE);
		}

		@Override
		public void init(LoadingListWrapper<?> listWrapper, ListView listView) {
			this.listWrapper = listWrapper;

			Context ctx = listView.getContext();
			vFrame = new FrameLayout(ctx);
			vInner = LayoutInflater.from(ctx).inflate(R.layout.loading_control_view, vFrame, false);
			vLoading = vInner.findViewById(R.id.loadindState);
			vError = (TextView) vInner.findViewById(R.id.errorState);
			vError.setOnClickListener(onErrorClick);
			// The inner view stays hidden until the first setLoading.
			vInner.setVisibility(View.GONE);
			vFrame.addView(vInner);
		}

		@Override
		public View asView() {
			return vFrame;
		}
	}
}
