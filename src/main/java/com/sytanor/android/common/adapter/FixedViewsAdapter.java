package com.sytanor.android.common.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Adapter used to display a list of fixed views.
 */
public class FixedViewsAdapter extends BaseAdapter {
	/**
	 * Each view is reported with the ignored view type, so the list never recycles or hands one fixed
	 * view to another slot. The type count is therefore a constant single type.
	 */
	public FixedViewsAdapter(View...view){
		for(int i = 0; i < view.length;i++){
			viewList.add(i,view[i]);
		}
	}	
	private final ArrayList<View> viewList = new ArrayList<View>();

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public int getCount() {
		return viewList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored. The stored view is always returned.
		return viewList.get(position);
	}

	/**
	 * Removes by the view held in the info. It notifies even when nothing was removed.
	 */
	public boolean removeViewAt(ListView.FixedViewInfo v){
		boolean ret = false;
		if (v != null) {
			ret = viewList.remove(v.view);
		}
		notifyDataSetChanged();
		return ret;
	}
	public View removeViewAt(int index){
		View v = viewList.remove(index);
		notifyDataSetChanged();
		return v;
	}
	public void addViews(View... view){
		for(int i = 0; i < view.length; i++){
			viewList.add(view[i]);
		}
		notifyDataSetChanged();
	}
	public void insertViewAt(int index, View view){
		viewList.add(index,view);
		notifyDataSetChanged();
	}
	public void clearViews(){
		viewList.clear();
		notifyDataSetChanged();
	}
	public void setViews(View... view){
		viewList.clear();
		for(int i = 0; i < view.length;i++){
			viewList.add(i,view[i]);
		}
		notifyDataSetChanged();
	}
}
