/*
 * A clickable row or box for one person credited on a film, showing a name, a role description and
 * a thumbnail, and opening that person's page on click. Two static factories inflate the wide or
 * the boxed layout. Both layouts need thumb, title and subTitle views, because onFinishInflate
 * binds them and setRoleInfo writes to them without null checks. setRoleInfo stores personId,
 * which onClick reads.
 */
package com.sytanor.android.cinema.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.api.ImageHint;
import com.sytanor.android.api.ImageHintHelper;
import com.sytanor.android.data.ImageHolder;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.util.AssocTypeUtil;
import com.sytanor.android.util.ViewUtils;
import com.sytanor.android.view.LoadableImageView;

public class FilmRolePersonItem extends RelativeLayout implements View.OnClickListener {
	static final int TEMPLATE_ID_WIDE = R.layout.film_role_person_item_base;
	static final int TEMPLATE_ID_BOXED = R.layout.film_role_person_item;
	
	/**
	 * A value of -1 disables the click in onClick. The field holds 0 until setRoleInfo runs.
	 */
	long personId;
	LoadableImageView vImage;
	
	TextView vTitle;
	TextView vSubTitle;
	
	public static FilmRolePersonItem inflateBoxedTemplate(ViewGroup root) {
		FilmRolePersonItem myView = (FilmRolePersonItem) LayoutInflater.from(root.getContext()).inflate(
				TEMPLATE_ID_BOXED, root, false);
		return myView;
	}
	
	public static FilmRolePersonItem inflateWideTemplate(ViewGroup root) {
		FilmRolePersonItem myView = (FilmRolePersonItem) LayoutInflater.from(root.getContext()).inflate(
				TEMPLATE_ID_WIDE, root, false);
		return myView;
	}
	
	public FilmRolePersonItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * The listener goes on the whole item here, so it is active whichever template was inflated.
	 */
	public FilmRolePersonItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnClickListener(this);
	}
	
	@Override
	protected void onFinishInflate() {
		vImage = (LoadableImageView) findViewById(R.id.thumb);
		vTitle = (TextView) findViewById(R.id.title);
		vSubTitle = (TextView) findViewById(R.id.subTitle);
	}
	
	public void setRoleInfo(long personId, String roleName, ImageHolder imageHolder, int personRole,
			String personRoleName, String personRoleAttr, boolean withRole) {
		this.personId = personId;
		
		// A null role name is shown as empty text.
		vTitle.setText(roleName != null ? roleName : "");
		
		String subTitle = AssocTypeUtil.getDescription(personRole, personRoleName, personRoleAttr, withRole);
		// The description combines role id, role name, attribute and withRole; setTextOrHide takes
		// care of an empty result.
		ViewUtils.setTextOrHide(vSubTitle, subTitle);
		
		// Both templates request the thumbnail with the same hint parameters.
		ImageHint imageHint = ImageHintHelper.getImageHintTvXhigh(imageHolder, 2, 1);
		
		vImage.loadUrlPrefixAndPath(imageHint);
	}
	
	@Override
	public void onClick(View v) {
		if (personId != -1) {
			ActivityUtil.openPersonPage(getContext(), personId);
		}
	}
}
