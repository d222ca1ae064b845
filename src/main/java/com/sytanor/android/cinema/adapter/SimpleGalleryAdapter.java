package com.sytanor.android.cinema.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sytanor.android.api.ImageHint;
import com.sytanor.android.api.ImageHintHelper;
import com.sytanor.android.api.ImageLoader;
import com.sytanor.android.common.adapter.EntityListAdapter;
import com.sytanor.android.data.ImageHolder;
import com.sytanor.android.data.db.HasId;
import com.sytanor.android.view.GalleryPreview;

/**
 * Gallery adapter that skips reloading when a recycled view already shows the same image.
 */
public class SimpleGalleryAdapter<T extends ImageHolder & HasId<Long>> extends EntityListAdapter<T>{

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View ret = null;
		if (convertView == null) {
			ret = GalleryPreview.inflateImageItemInstance(parent);
		} else {
			// Recycled views are assumed to be ImageViews.
			ret = (ImageView)convertView;
		}
		
		T data = getItem(position);
		ImageHint imageHint = ImageHintHelper.getImageHintTvXhigh(data, 0, 2);
		// The tag array stores the url type and the path in that order.
		String urlType = imageHint.getUrlType();
		String path = imageHint.getPath();
		
		// The view tag keeps the url type and path of the last requested image
		String[] oldVars = (String[])((ImageView)ret).getTag();
		// A fresh view has no tag, so a null pair matches it and starts no load.
		if (oldVars == null) {
			oldVars = new String[] { null, null };
		}
		
		// Reload only when the url type or path differ from the cached ones.
		if(!(TextUtils.equals(oldVars[0], urlType) && TextUtils.equals(oldVars[1], path))) {
			ImageLoader.getInstance().cancelLoad((ImageView)ret);
			// With either value null no load starts, but the nulls are still recorded in the tag.
			if(urlType!=null && path!=null) {
				ImageLoader.getInstance().loadImage(imageHint, (ImageView)ret);
			} else {
				((ImageView)ret).setImageDrawable(null);
			}
			oldVars[0] = urlType;
			oldVars[1] = path;
			((ImageView)ret).setTag(oldVars);
		}
		
		return ret;
	}

}
