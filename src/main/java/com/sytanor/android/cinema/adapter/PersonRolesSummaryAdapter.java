/*
 * Lists a person's role counts as text rows, each showing a role description followed by its count
 * in parentheses, and opens role details when a row is tapped. Each TextView carries a
 * PersonRolesTag that is both its click listener and the holder of the bound item's ids. getView
 * rebinds that tag whenever a row is shown or recycled. The value given to setSex selects the
 * wording of each description.
 */
package com.sytanor.android.cinema.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytanor.android.common.adapter.BaseListAdapter;
import com.sytanor.android.data.db.PersonProfessionCount;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.util.AssocTypeUtil;
import com.sytanor.android.util.ViewUtils;

public class PersonRolesSummaryAdapter extends BaseListAdapter<PersonProfessionCount> {
	
	static class PersonRolesTag implements View.OnClickListener {
		public final TextView view;
		/**
		 * -1 marks a tag that setData has not yet bound, and onClick ignores taps until then.
		 */
		private long personId = -1;
		private int assocType;
		private int filmType;
		
		private PersonRolesTag(TextView view) {
			this.view = view;
			view.setOnClickListener(this);
			view.setTag(this);
		}
		
		public void setData(PersonProfessionCount item, int sex) {
			this.personId = item.personId;
			this.assocType = item.assocType;
			this.filmType = item.filmType;
			
			StringBuilder sb = new StringBuilder(AssocTypeUtil.getDescription(assocType, sex));
			// For an item with assocCount 5, the row reads the description followed by " (5)".
			sb.append(" (").append(item.assocCount).append(")");
			
			view.setText(sb);
		}
		
		@Override
		public void onClick(View v) {
			if (personId != -1) {
				ActivityUtil.openPersonRoleInfo(v.getContext(), personId, filmType, assocType);
			}			
		}
	}
	
	/**
	 * A recycled view already has its tag. A fresh view gets a new tag, whose constructor
	 * registers it as both the listener and the tag.
	 */
	static PersonRolesTag getTagFor(TextView v) {
		PersonRolesTag tag = (PersonRolesTag) v.getTag();
		if (tag == null) {
			tag = new PersonRolesTag(v);
		}
		return tag;
	}
	
	/**
	 * Stays 0 until setSex is called, so rows bound before that call pass 0 rather than the
	 * fallback value.
	 */
	protected int sex;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		TextView ret = (TextView)convertView;
		if (ret == null) {
			ret = (TextView) ViewUtils.createBaseTextItemWithArrow(parent);			
		}
		
		PersonRolesTag tag = getTagFor(ret);
		
		PersonProfessionCount data = getItem(position);
		tag.setData(data, sex);
		
		return ret;
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they do not follow an item when the list changes.
		return position;
	}

	
	public void setSex(Integer sex) {
		// Unknown sex falls back to 2
		if (sex == null || sex == 0) {
			sex = 2;
		}
		this.sex = sex;
	}
}
