/*
 * Supplies film covers to the coverflow. It builds badge-capable image views and picks an image
 * path variant per cover size. After the base class prepares a view, it fills the badge once
 * through an optional callback.
 */
package com.sytanor.android.view.coverflow;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sytanor.android.data.db.Film;

public class GlCoverFlowFilmsAdapter extends AbstractGlCoverFlowAdapter<Film> {

	private BadgeDataCallback<Film> badgeDataCallback;

	@Override
	protected ImageView createNewView(ViewGroup parent) {
		return new FilmBadgedImageView(parent.getContext());
	}

	@Override
	protected String getImageUrl(Film object, GlCoverFlowConfig.CoverSize coverSize) {
		// Null when the film or its base image path is null; NORMAL and LARGE ask for numbered
		// variants, SMALL for the plain path.
		String imagePath = null;
		if (object != null && object.getImagePath() != null) {
			switch(coverSize) {
			case NORMAL:
				imagePath = object.getImagePath(5);
				break;
			case LARGE:
				imagePath = object.getImagePath(3);
				break;
			default:
				imagePath = object.getImagePath();
				break;
			}
		}
		return imagePath;
	}

	@Override
	public ImageView getView(int position, View convertView, ViewGroup parent) {
		final ImageView imageView = super.getView(position, convertView, parent);
		// The badge is filled only for views not yet marked updated, so reused views skip the
		// callback. The drawing cache is rebuilt under the same lock on the view, after the badge
		// update.
		if (badgeDataCallback != null && imageView instanceof FilmBadgedImageView) {
			boolean updated = ((FilmBadgedImageView) imageView).isUpdated();
			if (!updated) {
				final Film film = getItem(position);
				synchronized (imageView) {
					badgeDataCallback.updateBadge(((FilmBadgedImageView) imageView), film);
					imageView.buildDrawingCache();
				}
			}
		}
		return imageView;
	}


	@Override
	protected String getImageType(Film object) {
		return object.getUrlPrefix();
	}

	@Override
	public long getItemId(int position) {
		Film film = getItem(position);
		// Returns −1 when no film exists at the position.
		return film != null ? film.getId().longValue() : -1;
	}

	@Override
	public void cancelCallbacks() {
		super.cancelCallbacks();
		if (badgeDataCallback != null) {
			// Cancels the badge callback's pending work after the base class cancels its own.
			badgeDataCallback.cancelCallbacks();
		}
	}

	public void setBadgeDataCallback(BadgeDataCallback<Film> badgeDataCallback) {
		this.badgeDataCallback = badgeDataCallback;
	}

	public static interface BadgeDataCallback<T> {
		public void updateBadge(FilmBadgedImageView imageView, T object);
		public void cancelCallbacks();
	}
}
