/*
 * Builds one ImageView per gallery entry, reusing recycled views and asking the shared ImageLoader
 * to load the image that ImageHintHelper picks for the entry.
 */
package com.sytanor.android.cinema.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sytanor.android.R;
import com.sytanor.android.api.ImageHint;
import com.sytanor.android.api.ImageHintHelper;
import com.sytanor.android.api.ImageLoader;
import com.sytanor.android.common.adapter.EntityListAdapter;
import com.sytanor.android.data.ImageHolder;
import com.sytanor.android.data.db.HasId;

import java.util.List;

public class GalleryAdapter<I extends ImageHolder & HasId<Long>> extends EntityListAdapter<I> {
	
	public GalleryAdapter() {
		
	}
	
	public GalleryAdapter(List<I> data) {
		super(data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView ret = null;
		
		if (convertView == null) {
			ret = (ImageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_item, parent, false);
		} else {
			// A recycled view has its old drawable cleared and any load still tied to it cancelled
			// before the new entry is bound.
			ret = (ImageView) convertView;
			ret.setImageDrawable(null);
			ret.destroyDrawingCache();
			ImageLoader.getInstance().cancelLoad(ret);
		}
		
		I imageSource = getItem(position);
		
		ImageHint hint = ImageHintHelper.getImageHintTvXhigh(imageSource, 0, 2);
		// With no path no load starts, so a recycled view stays empty because its drawable was
		// cleared above.
		if (hint.getPath() != null) {
			ImageLoader.getInstance().loadImage(hint, ret);
		}
		
		return ret;
	}

}
