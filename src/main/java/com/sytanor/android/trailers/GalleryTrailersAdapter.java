/*
 * Cover-flow adapter for trailers whose items are BadgedImageView instances showing a play badge
 * over the film poster. Sizes given in dp are converted to pixels once in the constructor and
 * applied to every view in getView. The poster URL varies with the cover size requested by the
 * cover flow.
 */
package com.sytanor.android.trailers;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;

import com.sytanor.android.R;
import com.sytanor.android.data.db.Trailer;
import com.sytanor.android.util.StringUtil;
import com.sytanor.android.view.coverflow.AbstractGlCoverFlowAdapter;
import com.sytanor.android.view.coverflow.GlCoverFlowConfig;

public class GalleryTrailersAdapter extends AbstractGlCoverFlowAdapter<Trailer> {

    public int itemSpacing = 10;
    private int itemHeight = 230;
    private int itemWidth = 164;

    /**
     * Converts with the system display density, rounding to the nearest pixel: at density 1.5, 230
     * becomes 345.5 and then 345, 164 becomes 246, and 10 becomes 15.
     */
    public GalleryTrailersAdapter() {
        super();
        
        // transform dp to pixels
        itemHeight = (int) (itemHeight * Resources.getSystem().getDisplayMetrics().density + 0.5f);
        itemWidth = (int) (itemWidth * Resources.getSystem().getDisplayMetrics().density + 0.5f);
        itemSpacing = (int) (itemSpacing * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    protected String getImageUrl(Trailer item, GlCoverFlowConfig.CoverSize coverSize) {
        // LARGE, NORMAL and SMALL map to image path variants 3, 5 and 6; any other size returns
        // the poster URL unchanged.
        switch (coverSize) {
            case LARGE:
                return StringUtil.getImagePath(item.getFilmPosterUrl(), 3);

            case NORMAL:
                return StringUtil.getImagePath(item.getFilmPosterUrl(), 5);

            case SMALL:
                return StringUtil.getImagePath(item.getFilmPosterUrl(), 6);

            default:
                break;
        }

        return item.getFilmPosterUrl();
    }
    
    @Override
    protected String getImageType(Trailer item) {
        // Every trailer uses the same image type.
        return "filmImageUrl";
    }
    
    @Override
    public ImageView getView(int position, View convertView, ViewGroup parent) {
        ImageView v = super.getView(position, convertView, parent);
        // Shadow and size are set on each call, so recycled views get them too.
        v.setBackgroundResource(R.drawable.fw_drop_shadow);
        Gallery.LayoutParams layoutParams = new Gallery.LayoutParams(itemWidth, itemHeight);
        v.setLayoutParams(layoutParams);
        return v;
    }
    
    @Override
    protected ImageView createNewView(android.view.ViewGroup parent) {
        // New views start with the play badge and the inherited defaultDrawable as their image.
        BadgedImageView image = new BadgedImageView(parent.getContext());
        image.setIconId(R.drawable.fw_icon_play);
        image.setImageDrawable(defaultDrawable);
        return image;
    };
}
