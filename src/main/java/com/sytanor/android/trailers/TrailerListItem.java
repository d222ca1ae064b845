/*
 * Shows one trailer row with a poster thumbnail, a title and a subtitle giving how long ago the
 * trailer was created, and opens the film page when clicked. Inflation runs onFinishInflate to
 * find the child views, so setData works only on an inflated item. The id field links setData and
 * onClick, with -1 meaning no trailer. imagePath records the poster last requested, so rebinding
 * the same poster skips a reload.
 */
package com.sytanor.android.trailers;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.api.ImageHint;
import com.sytanor.android.api.ImageHintHelper;
import com.sytanor.android.api.ImageLoader;
import com.sytanor.android.common.TimeDistance;
import com.sytanor.android.data.DefaultImageHolder;
import com.sytanor.android.data.db.Trailer;
import com.sytanor.android.util.ActivityUtil;

public class TrailerListItem extends RelativeLayout implements View.OnClickListener {

	protected BadgedImageView vImage;

	protected TextView vTitle;

	protected TextView vSubTitle;

	protected long id;

	protected String imagePath;

	private Trailer trailer;

	/**
	 * Inflated without attaching to root, so the caller adds it; the cast needs the layout's root
	 * element to be this class.
	 */
	public static TrailerListItem inflateInstance(ViewGroup root) {
		TrailerListItem item = (TrailerListItem) LayoutInflater.from(root.getContext())
						.inflate(R.layout.trailer_list_item, root, false);
		return item;
	}

	public TrailerListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TrailerListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onClick(View v) {
		// -1 is what setData(null) stores, so an unbound row does nothing when clicked.
		if (id != -1) {
			ActivityUtil.openFilmPage(getContext(), id);
		}
	}

	public void setData(Trailer trailer) {
		this.trailer = trailer;
		if (trailer == null) {
			id = -1;
			vTitle.setText("");
			vSubTitle.setText("");
			clearImage();
		} else {
			id = trailer.getFilmId();
            vTitle.setText(trailer.getTitle());
			ImageHint imageHint = ImageHintHelper.getImageHintTvXhigh(new DefaultImageHolder("filmImageUrl", trailer.getFilmPosterUrl()), 4, 2);
			String imagePath = imageHint.getPath();
            vSubTitle.setText(TimeDistance.getMessage(trailer.getCreationTime().getTime()));
			// An unchanged path keeps the current image and its load; a new path first cancels and
			// clears the old one.
			if (!TextUtils.equals(this.imagePath, imagePath)) {
				clearImage();
                this.imagePath = imagePath;
                // An empty path leaves the thumbnail blank.
                if (!TextUtils.isEmpty(imagePath)) {
                    ImageLoader.getInstance().loadImage(imageHint, vImage);
                }
			}
		}
	}

	@Override
	protected void onFinishInflate() {
		vImage = (BadgedImageView) findViewById(R.id.thumb);
		vTitle = (TextView) findViewById(R.id.title);
		vSubTitle = (TextView) findViewById(R.id.subTitle);
	}

	protected void clearImage() {
		// An empty imagePath means nothing was requested, so there is no load to cancel.
		if (!TextUtils.isEmpty(imagePath)) {
			ImageLoader.getInstance().cancelLoad(vImage);
			vImage.setImageDrawable(null);
			imagePath = null;
		}
	}

	public Trailer getTrailer() {
		return trailer;
	}
}
