/*
 * A TV channel row for choosing favorites. It keeps the parent's name and icon binding, but a tap
 * toggles a favorite marker instead of opening the channel. Each toggle reports onAdd or onRemove
 * with the channel id to the listener, and setFavorite lets the owner set the marker silently when
 * binding a row.
 */
package com.sytanor.android.tv.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.view.LoadableImageView;

/**
 * A TvChannelViewItem item in a list of tv channels when choosing
 * favorite tv channels.
 * 
 */
public class TvChannelEditItem extends TvChannelViewItem {

    public interface OnChannelEditListener {
        void onAdd(long tvChannelId);
        void onRemove(long tvChannelId);
    }

    View vFavorite;
    OnChannelEditListener channelEditListener;

    public static TvChannelEditItem inflateInstance(ViewGroup root) {
    	return (TvChannelEditItem)LayoutInflater.from(root.getContext()).inflate(R.layout.tv_channel_edit_item, root, false);
    }

    public TvChannelEditItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TvChannelEditItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Looks up the parent's views itself and adds the favorite marker. The click listener is this
     * class's onClick, which replaces the parent's navigation.
     */
    @Override
    protected void onFinishInflate() {
        vName = (TextView) findViewById(R.id.channelName);
        vIcon = (LoadableImageView) findViewById(R.id.channelIcon);
        vFavorite = findViewById(R.id.favorite);
        setOnClickListener(this);
    }

    public void setOnChannelEditListener(OnChannelEditListener channelEditListener) {
        this.channelEditListener = channelEditListener;
    }

    /**
     * Does nothing when the marker already has that state. Pass fireEvents false to restore saved
     * state without reporting a change.
     */
    public void setFavorite(boolean favorite, boolean fireEvents) {
        if (favorite != vFavorite.isSelected()) {
            vFavorite.setSelected(favorite);
            if (fireEvents) {
                maybeFireListener();
            }
        }
    }

    @Override
    public void onClick(View v) {
        vFavorite.setSelected(!vFavorite.isSelected());
        maybeFireListener();
    }

    /**
     * Reads the marker after it changed: selected means onAdd, otherwise onRemove. Nothing is sent
     * without a listener or a bound channel.
     */
    void maybeFireListener() {
        if (channelEditListener != null && tvChannel != null) {
            if (vFavorite.isSelected()) {
                channelEditListener.onAdd(tvChannel.getId());
            } else {
                channelEditListener.onRemove(tvChannel.getId());
            }
        }
    }
}
