/*
 * A hint block that asks the user to pick favorite TV channels, with a link that opens the channel
 * editor. setHasFavoriteTvChannels switches between the explanation plus a "choose" prompt and an
 * "edit" prompt alone. inflateInstance builds it from its layout without attaching it to the given
 * root.
 */
package com.sytanor.android.tv.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.util.ActivityUtil;

/**
 * Informs user he has to choose favorite tv channels first, then shows a link
 * to the tv channels editor.
 * 
 */
public class AddFavoriteTvChannelsInfoView extends LinearLayout implements View.OnClickListener {

    View vVerbose;
    TextView vLink;
    boolean hasFavortieTvChannels;

    public static AddFavoriteTvChannelsInfoView inflateInstance(ViewGroup root) {
        return (AddFavoriteTvChannelsInfoView) LayoutInflater.from(root.getContext()).inflate(
                R.layout.add_favorite_tv_channels_info_view, root, false);
    }

    public AddFavoriteTvChannelsInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        vVerbose = findViewById(R.id.addChannelsInfo);
        vLink = (TextView)findViewById(R.id.editChannels);
        vLink.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        ActivityUtil.openTvChannelsEdit(v.getContext());
    }

    public void setHasFavoriteTvChannels(boolean hasFavortieTvChannels) {
        // The flag starts false, so a first call with false changes nothing and the layout keeps
        // its inflated look. Only a change of value updates the views.
        if (this.hasFavortieTvChannels != hasFavortieTvChannels) {
            if (hasFavortieTvChannels) {
                vVerbose.setVisibility(View.GONE);
                vLink.setText(R.string.tv_channels_edit_favorite);
            } else {
                vVerbose.setVisibility(View.VISIBLE);
                vLink.setText(R.string.tv_channels_choose_favorite);
            }
            this.hasFavortieTvChannels = hasFavortieTvChannels;
        }
    }
}
