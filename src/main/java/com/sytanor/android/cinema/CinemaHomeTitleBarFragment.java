/*
 * Title bar fragment that inflates the home title bar layout and otherwise acts as
 * TitleBarFragment.
 */
package com.sytanor.android.cinema;

import com.sytanor.android.R;
import com.sytanor.android.common.fragment.TitleBarFragment;

public class CinemaHomeTitleBarFragment extends TitleBarFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.home_title_bar;
    }
}
