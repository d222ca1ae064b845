/*
 * Supplies trailer items to the cover-flow adapter base: each cover shows the trailer's film
 * poster, whatever cover size is asked for, in a badged view with a play icon.
 */
package com.sytanor.android.view.coverflow;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.sytanor.android.R;
import com.sytanor.android.data.db.Trailer;
import com.sytanor.android.trailers.BadgedImageView;

public class CoverFlowTrailersAdapter extends AbstractGlCoverFlowAdapter<Trailer> {
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	protected String getImageUrl(Trailer item, GlCoverFlowConfig.CoverSize useLageCovers) {
		return item.getFilmPosterUrl();
	}

	@Override
	protected String getImageType(Trailer item) {
		return "filmImageUrl";
	}

	@Override
	protected ImageView createNewView(ViewGroup parent) {
		BadgedImageView view = new BadgedImageView(parent.getContext());
		view.setIconId(R.drawable.fw_icon_play);
		return view;
	}
	
}
