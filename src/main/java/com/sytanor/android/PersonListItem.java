/*
 * List row for a person with a thumbnail, a name and a subtitle holding life years or age, created
 * from XML through inflateInstance. onFinishInflate binds the child views, and setData fills them
 * and starts an image load only when the image path differs from the one already shown. A click
 * opens the person page for the stored id. Passing null clears the row and sets the id to -1,
 * which turns clicks into no-ops.
 */
package com.sytanor.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytanor.android.api.ImageHint;
import com.sytanor.android.api.ImageHintHelper;
import com.sytanor.android.api.ImageLoader;
import com.sytanor.android.data.DefaultImageHolder;
import com.sytanor.android.data.PersonBirthdate;
import com.sytanor.android.trailers.BadgedImageView;
import com.sytanor.android.util.ActivityUtil;

import java.util.Calendar;

class PersonListItem extends RelativeLayout implements View.OnClickListener {

	public static PersonListItem inflateInstance(ViewGroup parent) {
		// Inflated with attachToRoot false, so the caller adds the view; the layout root must be a
		// PersonListItem or the cast fails.
		PersonListItem result = (PersonListItem) LayoutInflater.from(parent.getContext()).inflate(R.layout.person_list_item, parent, false);
		return result;
	}

	protected String imagePath;
	protected BadgedImageView vImage;
	protected TextView vTitle;
	protected TextView vSubTitle;

	protected long id;

	public PersonListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PersonListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void onClick(View v) {
		// An id of -1 marks a row cleared by setData(null).
		if (id != -1) {
			ActivityUtil.openPersonPage(getContext(), id);
		}
	}

	public void setData(PersonBirthdate data) {
		if (data == null) {
			id = -1;
			vTitle.setText("");
			vSubTitle.setText("");
			clearImage();
		} else {
			id = data.id;
			vTitle.setText(data.name);
			// The hint's path is what the change check below compares against the path already
			// shown.
			ImageHint imageHint = ImageHintHelper.getImageHintTvXhigh(new DefaultImageHolder("personImageUrl", data.poster), 2, 1);
			String imagePath = imageHint.getPath();
			if (data.deathdate != null) {
				// A deceased person shows both years, e.g. born 1920 and died 1990 gives
				// (1920-1990).
				vSubTitle.setText("(" + data.birthdate.year + "-" + data.deathdate.year + ")");
			} else {
				// age
				int age = Calendar.getInstance().get(Calendar.YEAR) - data.birthdate.year;
				vSubTitle.setText("(" + age + ")");
			}

			// An unchanged path keeps the current image, so rebinding the same person does not
			// reload it.
			if (!TextUtils.equals(this.imagePath, imagePath)) {
				clearImage();
				this.imagePath = imagePath;
				if (!TextUtils.isEmpty(imagePath)) {
					ImageLoader.getInstance().loadImage(imageHint, vImage);
				}
			}
		}
	}
	
	@Override
	protected void onFinishInflate() {

		vImage = (BadgedImageView) findViewById(R.id.thumb);
		vTitle = (TextView) findViewById(R.id.title);
		vSubTitle = (TextView) findViewById(R.id.subTitle);
	}

	protected void clearImage() {
		// Does nothing when no path is recorded, so no cancel or clear is issued then.
		if (!TextUtils.isEmpty(imagePath)) {
			ImageLoader.getInstance().cancelLoad(vImage);
			vImage.setImageDrawable(null);
			imagePath = null;
		}
	}
}
