/*
 * Inflates a layout holding a text and an image, and shows a want-to-see level: the text comes
 * from UserFilmWantToSee.getLevelDescription, and the image drawable level is clamped to the range
 * 0 to 5.
 */
package com.sytanor.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.data.db.UserFilmWantToSee;

public class WantToSeeView extends RelativeLayout {

	TextView vText;
	ImageView vImage;

	public WantToSeeView(Context context) {
		super(context);
		init();
	}

	public WantToSeeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WantToSeeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	protected void init() {
		inflate(getContext(), R.layout.wanttosee_view, this);

		vText = (TextView) findViewById(R.id.wantToSeeText);
		vImage = (ImageView) findViewById(R.id.wantToSeeImage);
	}

	public void displayWantToSeeLevel(int level) {

		String wantToSeeText = UserFilmWantToSee.getLevelDescription(
				getContext(), level);

		vText.setText(wantToSeeText);

		// The raw level still chooses the description; only the image level is clamped, so 7 shows
		// as 5 and -2 as 0.
		if (level < 0) {
			level = 0;
		} else if (level > 5) {
			level = 5;
		}

		vImage.setImageLevel(level);
	}
}
