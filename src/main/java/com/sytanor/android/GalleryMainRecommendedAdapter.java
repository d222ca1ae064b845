/*
 * Turns a list of MainRecommended entries into GalleryMainRecommendedItem views, reusing a
 * recycled view when it has that type. For each position it sets or clears the play badge by entry
 * type, starts an image load when the entry has a photo, and sets the title. Sizes given in dp are
 * converted to pixels once in the constructor with the system display density.
 */
package com.sytanor.android;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.sytanor.android.api.ImageLoader;
import com.sytanor.android.common.adapter.BaseListAdapter;
import com.sytanor.android.data.MainRecommended;
import com.sytanor.android.util.StringUtil;

import java.util.List;

public class GalleryMainRecommendedAdapter extends BaseListAdapter<MainRecommended> {
	
	public int itemSpacing = 0;
	private int itemHeight = 130;
	private int itemWidth = 320;
		
    public GalleryMainRecommendedAdapter(Activity activity) {
	    // Rounds dp to pixels; at density 1.5, 130 becomes (int)(195 + 0.5) = 195 and 320 becomes
	    // 480.
	    itemHeight = (int)(itemHeight * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	    itemWidth = (int)(itemWidth * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	    itemSpacing = (int)(itemSpacing * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

	@Override
    public long getItemId(int position) {
	    // Ids are plain positions, so an id refers to a different entry after the data is swapped.
	    return position;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GalleryMainRecommendedItem view;
		
		// A convertView of any other type is dropped and a fresh item is built instead.
		if (convertView != null && convertView instanceof GalleryMainRecommendedItem) {
			view = (GalleryMainRecommendedItem) convertView;
		} else {
			view = createNewView(parent, null);
		}
		
		MainRecommended item = getItem(position);		
		// The play badge is set here for "video" items and cleared for others.
		if ("video".equals(item.type))
			view.image.setIconId(R.drawable.fw_icon_play_big);
		else
			view.image.setIconId(0);
				
		// Entries without photo text start no load.
		if (StringUtil.hasText(item.photo)) {
        	ImageLoader loader = ImageLoader.getInstance();
        	loader.loadImage(null, item.photo, false, view.image);
        }
        
        view.title.setText(item.name);
		
	    return view;
    }
	
	@Override
	public void swapData(List<MainRecommended> data) {
		super.swapData(data);
	}

	/**
	 * Builds an empty item from the parent's context; subclasses can override it to supply their
	 * own item view.
	 */
	protected GalleryMainRecommendedItem createNewView(ViewGroup parent, MainRecommended item) {
		GalleryMainRecommendedItem view = new GalleryMainRecommendedItem(parent.getContext());
		return view;
	}
}
