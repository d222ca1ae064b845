/*
 * List row for a video that shows a title, a relative-time subtitle and a thumbnail.
 * inflateInstance builds it from a layout, onFinishInflate finds the child views, and setData
 * fills them. imagePath records the URL of the image currently loaded, so rebinding a recycled row
 * to the same image skips the reload and a new image first cancels the old request.
 */
package com.sytanor.android.trailers;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.api.ImageLoader;
import com.sytanor.android.common.TimeDistance;
import com.sytanor.android.data.db.FwVideo;
import com.sytanor.android.util.StringUtil;

public class FwVideoListItem extends RelativeLayout {

    protected String imagePath;

    protected ImageView vImage;
    protected TextView vTitle;
    protected TextView vSubTitle;
    private FwVideo video;

    /**
     * The layout's root must be this class for the cast, and attachToRoot is false so the list
     * attaches the row itself.
     */
    public static FwVideoListItem inflateInstance(ViewGroup parent) {
        return (FwVideoListItem) LayoutInflater.from(parent.getContext()).inflate(R.layout.fwvideo_list_item, parent, false);
    }

    public FwVideoListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FwVideoListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(FwVideo video) {
        this.video = video;

        vTitle.setText(video.getTitle());

        String imageUrl = StringUtil.getImagePath(video.getVideoImageUrl(), 2);

        vSubTitle.setText(TimeDistance.getMessage(video.getCreationTime().getTime()));

        // A change of URL clears the old image and starts a new load; an empty URL leaves the
        // thumbnail blank.
        if (!TextUtils.equals(imagePath, imageUrl)) {
            clearImage();
            imagePath = imageUrl;
            if (!TextUtils.isEmpty(imageUrl)) {
                // The load is requested with an empty image type string.
                ImageLoader.getInstance().loadImage("", imageUrl, vImage);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        vImage = (ImageView) findViewById(R.id.thumb);
        vTitle = (TextView) findViewById(R.id.title);
        vSubTitle = (TextView) findViewById(R.id.subTitle);
    }

    protected void clearImage() {
        // Does nothing when no image path is recorded, so clearing twice is harmless.
        if (!TextUtils.isEmpty(imagePath)) {
            ImageLoader.getInstance().cancelLoad(vImage);
            vImage.setImageDrawable(null);
            imagePath = null;
        }
    }

    public FwVideo getVideo() {
        return video;
    }

}
