/*
 * Builds a badged film cover for each gallery position: a new view with a placeholder and drop
 * shadow, the image requested from ImageLoader at a path chosen by cover size, and badges applied
 * by an optional callback.
 */
package com.sytanor.android.view.coverflow;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;

import com.sytanor.android.R;
import com.sytanor.android.api.ImageLoader;
import com.sytanor.android.data.db.Film;
import com.sytanor.android.util.StringUtil;

public class GalleryFilmsAdapter extends AbstractGlCoverFlowAdapter<Film> {

	private GlCoverFlowFilmsAdapter.BadgeDataCallback<Film> badgeDataCallback;

	@Override
	public ImageView getView(int position, View convertView, ViewGroup parent) {
		// A new view is created on every call; convertView is not reused.
		FilmBadgedImageView v = new FilmBadgedImageView(parent.getContext());
		v.setScaleType(ImageView.ScaleType.FIT_XY);
		v.setDrawBadgeOnCanvas(true);
		v.setDrawingCacheEnabled(true);
		v.setImageResource(R.drawable.fw_thumb_370x534);
		v.setBackgroundResource(R.drawable.fw_drop_shadow);

		Film item = getItem(position);
		String path = getImageUrl(item, getCoverSize());
		if (StringUtil.hasText(path)) {
			ImageLoader loader = ImageLoader.getInstance();
			loader.loadImage(getImageType(item), path, false, v);
		}
		// Full-height, content-width params let FilmBadgedImageView.onMeasure derive the width
		// from a fixed height at the 1:1.4 ratio.
		Gallery.LayoutParams layoutParams = new Gallery.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
		v.setLayoutParams(layoutParams);

		// Runs last, on the fully configured view, so the callback can set the rate, taste or
		// premiere badges.
		if (badgeDataCallback != null) {
			badgeDataCallback.updateBadge(v, item);
		}
		
		return v;
	}
	
	@Override
	public long getItemId(int position) {
		Film item = getItem(position);
		// A missing item gets id -1.
		return item != null ? item.getId() : -1;
	}

	@Override
	protected String getImageUrl(Film item, GlCoverFlowConfig.CoverSize coverSize) {
		String imagePath;
		// Each cover size maps to a different image path variant of the film; any other size uses
		// the film's default path.
		switch (coverSize) {
		case LARGE:
			imagePath = item.getImagePath(3);
			break;
		case NORMAL:
			imagePath = item.getImagePath(5);
			break;
		case SMALL:
			imagePath = item.getImagePath(6);
			break;
		default:
			imagePath = item.getImagePath();
			break;
		}
		return imagePath;
	}

	@Override
	protected String getImageType(Film item) {
		return "filmImageUrl";
	}

	public void setBadgeDataCallback(GlCoverFlowFilmsAdapter.BadgeDataCallback<Film> badgeDataCallback) {
		this.badgeDataCallback = badgeDataCallback;
	}
	
}
