/*
 * Opens a single-choice dialog of program filters (all, film, serial, sport) when the toolbar view
 * is clicked, and writes the chosen filter code into the TvChannelFragment. showFilterDialog
 * preselects the row for the fragment's current filter. Each pick sets the code and closes the
 * dialog through clearDialog.
 */
package com.sytanor.android.tv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;

import com.sytanor.android.R;
import com.sytanor.android.util.StringUtil;

public class TvToolbarListener implements View.OnClickListener {
    /**
     * The dialog that is showing, or null once clearDialog has dismissed it.
     */
    protected AlertDialog selectFilterDialog;
    protected TvChannelFragment fragment = null;


    public TvToolbarListener(TvChannelFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // Without a fragment, a click does nothing.
        if (fragment != null) {
            showFilterDialog(view);
        }
    }

    protected void showFilterDialog(View view) {
        final CharSequence[] filterLabels = {
                StringUtil.getString(R.string.tv_filter_all),
                StringUtil.getString(R.string.tv_filter_film),
                StringUtil.getString(R.string.tv_filter_serial),
                StringUtil.getString(R.string.tv_filter_sport)
        };

        int selectedIdx;


        // Null or an empty filter selects the "all" row, as does any code other than F, S or C;
        // the index order matches filterLabels.
        if ("".equals(fragment.getFilter()) || fragment.getFilter() == null) {
            selectedIdx = 0;
        } else if (String.valueOf('F').equals(fragment.getFilter())) {
            selectedIdx = 1;
        } else if (String.valueOf('S').equals(fragment.getFilter())) {
            selectedIdx = 2;
        } else if (String.valueOf('C').equals(fragment.getFilter())) {
            selectedIdx = 3;
        } else {
            selectedIdx = 0;
        }


        ArrayAdapter<CharSequence> filterAdapter = new ArrayAdapter<CharSequence>(fragment.getActivity(), R.layout.simple_list_item_single_choice, filterLabels);
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        selectFilterDialog = builder.setSingleChoiceItems(filterAdapter, selectedIdx, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Row 0 clears the filter with an empty string and rows 1 to 3 set F, S or C. Any
                // other index leaves the filter unchanged but still closes the dialog.
                switch (item) {
                    case 0:
                        fragment.setFilter("");
                        break;
                    case 1:
                        fragment.setFilter(String.valueOf('F'));
                        break;
                    case 2:
                        fragment.setFilter(String.valueOf('S'));
                        break;
                    case 3:
                        fragment.setFilter(String.valueOf('C'));
                        break;
                    default:
                        break;

                }
                clearDialog();
            }
        }).setCancelable(true).create();
        selectFilterDialog.show();
    }

    void clearDialog() {
        // Does nothing when no dialog is held. Clearing the field lets the next click build a new
        // dialog.
        if (selectFilterDialog != null) {
            selectFilterDialog.dismiss();
            selectFilterDialog = null;
        }
    }

}
