/*
 * Shows the signed-in user's name, nickname and circle-masked thumbnail in a header that hides
 * itself when there is no user. Every constructor calls init, which inflates the layout into this
 * view and looks up the three child views, so setUser works only after construction has run init.
 * setUser decides which text goes in which slot and starts an asynchronous load through the
 * ImageLoader singleton. The load's callback later replaces the thumbnail with a masked bitmap.
 */
package com.sytanor.android.user.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.api.ImageLoader;
import com.sytanor.android.data.flat.UserData;
import com.sytanor.android.util.StringUtil;
import com.sytanor.android.util.ViewUtils;
import com.sytanor.android.view.LoadableImageView;
import com.sytanor.android.view.MaskedBitmapDrawable;

public class LoggedUserHeadView extends RelativeLayout {

	private TextView vUserName;
	private TextView vUserNick;
	private LoadableImageView vThumb;

	public LoggedUserHeadView(Context context) {
		super(context);
		init();
	}

	public LoggedUserHeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LoggedUserHeadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * A null user hides the whole header and empties every child, so a later non-null call starts
	 * from a blank state instead of showing stale text or a stale picture.
	 */
	public void setUser(final UserData user) {
		if (user == null) {
			setVisibility(View.GONE);

			vUserName.setText("");
			ViewUtils.setTextOrHide(vUserNick, null);
			vThumb.setImageDrawable(null);
		} else {
			// With an empty full name the nick moves into the name slot and the nick line is
			// hidden. For example, full name "" and nick "abc" shows "abc" once, not twice.
			if (TextUtils.isEmpty(user.firstAndLastName)) {
				vUserName.setText(user.nick);
				ViewUtils.setTextOrHide(vUserNick, null);
			} else {
				vUserName.setText(user.firstAndLastName);
				ViewUtils.setTextOrHide(vUserNick, user.nick);
			}

			// With no image path no load starts, and the thumbnail is cleared so a previous
			// user's picture is not shown.
			if (StringUtil.hasText(user.imagePath)) {
				ImageLoader.getInstance().loadImage("userImageUrl", user.imagePath, vThumb, new ImageLoader.Callback() {

					@Override
					public void onImageLoaded(Bitmap bitmap) {
						// The background is cleared so that only the new drawable, the loaded
						// bitmap masked with the circle_mask resource, is drawn.
						vThumb.setBackground(null);
						vThumb.setImageDrawable(new MaskedBitmapDrawable(vThumb.getResources(), bitmap, ((BitmapDrawable) vThumb.getResources()
								.getDrawable(R.drawable.circle_mask)).getBitmap()));
					}

					// A cancelled load leaves the thumbnail as it is.
					@Override
					public void onCancel() {
					}
				});
			} else {
				vThumb.setImageDrawable(null);
			}

			setVisibility(View.VISIBLE);
		}
	}

	protected void init() {
		inflate(getContext(), R.layout.logged_user_head_view, this);

		vUserName = (TextView) findViewById(R.id.userName);
		vUserNick = (TextView) findViewById(R.id.nick);
		vThumb = (LoadableImageView) findViewById(R.id.imageThumb);
	}
}
