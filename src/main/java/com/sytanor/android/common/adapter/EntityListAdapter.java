/*
 * Reports each row's entity id as its item id, so list ids follow the data rather than row
 * positions.
 */
package com.sytanor.android.common.adapter;

import com.sytanor.android.data.db.HasId;

import java.util.List;

public abstract class EntityListAdapter<T extends HasId<Long>> extends BaseListAdapter<T> {
	public EntityListAdapter() {
		super();
	}
	
	public EntityListAdapter(List<T> initialData) {
		super(initialData);
	}
	
	@Override
	public long getItemId(int position) {
		return ((HasId<Long>) getItem(position)).getId();
	}
}
