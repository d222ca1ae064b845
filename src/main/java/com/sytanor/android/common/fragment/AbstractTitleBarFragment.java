/*
 * Inflates a layout chosen by the subclass, looks up barTitle in it, then hands the layout to
 * onCreateViewInternal for further setup. onCreateView is final, so this order holds for every
 * subclass.
 */
package com.sytanor.android.common.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytanor.android.R;

public abstract class AbstractTitleBarFragment extends Fragment {

	protected TextView barTitle;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(getLayoutId(), container, false);
        barTitle = (TextView) layout.findViewById(R.id.barTitle);
		onCreateViewInternal(inflater, container, savedInstanceState, layout);
        return layout;
	}

	protected void onCreateViewInternal(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, View createdView) {}

	public void setTitleText(CharSequence text) {
		// barTitle is assigned only in onCreateView, so calling this before the view exists, or
		// with a layout lacking R.id.barTitle, throws NullPointerException.
		barTitle.setText(text);	
	}

	protected abstract int getLayoutId();
}
