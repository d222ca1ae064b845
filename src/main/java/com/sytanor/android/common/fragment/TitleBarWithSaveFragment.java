/*
 * Title bar fragment whose only change to the base is the layout it inflates.
 */
package com.sytanor.android.common.fragment;

import com.sytanor.android.R;

public class TitleBarWithSaveFragment extends AbstractTitleBarFragment {

	@Override
	protected int getLayoutId() {
		return R.layout.custom_title_bar_with_save_button;
	}
}
