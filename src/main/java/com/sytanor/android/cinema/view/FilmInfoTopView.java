/*
 * Renders the header of a film page: title with year, optional duration, synopsis, a
 * recommendation marker and a poster that opens a larger image when tapped. Callers fill it in
 * pieces: setFilmData sets the title, duration and image, then setFilmType can append a gray type
 * label to that title, while setRecommends and setSynopsis work independently. imagePath, recorded
 * by setFilmData, is what the poster click reads; clearFilmData sets it to null, and the click
 * then does nothing.
 */
package com.sytanor.android.cinema.view;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.api.ImageHint;
import com.sytanor.android.api.ImageLoader;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.util.ViewUtils;
import com.sytanor.android.view.LoadableImageView;

public class FilmInfoTopView extends RelativeLayout implements View.OnClickListener {
	/**
	 * Passed with imagePath to ImageLoader.imageSize to pick the size of the image opened when the
	 * poster is clicked.
	 */
	private static final int BIG_FILM_POSTER_IMAGE_INDEX = 3;
	
	private TextAppearanceSpan graySpan;
	
	private TextView vTitle;
	private TextView vDuration;
	private TextView vDescription;
	private TextView vRecommends;
	private LoadableImageView vThumb;
	
	private String imagePath;
	
	public static FilmInfoTopView inflateInstance(ViewGroup root) {
		FilmInfoTopView myView = (FilmInfoTopView) LayoutInflater.from(root.getContext()).inflate(
				R.layout.film_info_top_view, root, false);
		return myView;
	}
	
	public FilmInfoTopView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public FilmInfoTopView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onFinishInflate() {
		// Skipped in the layout editor; everywhere else every setter depends on these views. Only
		// the poster gets the click listener, not the whole view.
		if (!isInEditMode()) {
			graySpan = new TextAppearanceSpan(getContext(), R.style.FwText_Gray);
			
			vTitle = (TextView) findViewById(R.id.filmTitle);
			vDuration = (TextView) findViewById(R.id.filmDuration);
			vDescription = (TextView) findViewById(R.id.filmDescription);
			vRecommends = (TextView) findViewById(R.id.filmRecommended);
			vThumb = (LoadableImageView) findViewById(R.id.filmThumb);
			
			vThumb.setOnClickListener(this);
		}
	}
	
	public void clearFilmData() {
		setFilmData(null, null, null, null);
	}
	
	public void setRecommends(boolean recommends) {
		vRecommends.setVisibility(recommends ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * A null imageInfo sets imagePath to null, which disables the poster click, and is still
	 * passed on to vThumb.loadUrlPrefixAndPath.
	 */
	public void setFilmData(String title, Integer year, String duration, ImageHint imageInfo) {
		ViewUtils.setFilmTitleAndYear(vTitle, title, year);
		if (TextUtils.isEmpty(duration)) {
			vDuration.setVisibility(View.GONE);
			vDuration.setText("");
		} else {
			vDuration.setText(duration);
			vDuration.setVisibility(View.VISIBLE);
		}
		if (imageInfo != null) {
			imagePath = imageInfo.getPath();
		} else {
			imagePath = null;
		}
		
		vThumb.loadUrlPrefixAndPath(imageInfo);
	}
	
	/**
	 * Appends to whatever vTitle currently shows, so call it after setFilmData. Each call with a
	 * known type appends one more label, and unknown types add nothing.
	 */
	public void setFilmType(int filmType) {
		String typeDesc = getTypeDescription(filmType);
		if (!TextUtils.isEmpty(typeDesc)) {
			CharSequence title = vTitle.getText();
			if (title instanceof SpannableStringBuilder) {
				title = (SpannableStringBuilder) title;
			} else {
				title = new SpannableStringBuilder(title);
			}
			
			// Example: a title text of length 12 becomes 12 + 1 + the label length. graySpan
			// starts at index 12 and covers the space and the label, leaving the title's own
			// styling untouched.
			int prefixLen = ((SpannableStringBuilder) title).length();
			((SpannableStringBuilder) title).append(" ").append(typeDesc);
			
			((SpannableStringBuilder) title).setSpan(graySpan, prefixLen, ((SpannableStringBuilder) title).length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			vTitle.setText(title, TextView.BufferType.SPANNABLE);
		}
	}
	
	public void setSynopsis(String synopsis) {
		vDescription.setText(TextUtils.isEmpty(synopsis) ? "" : synopsis);
	}
	
	@Override
	public void onClick(View v) {
		if (imagePath != null) {
			ActivityUtil.openDisplayImageActivity(getContext(), "filmImageUrl", ImageLoader
					.imageSize(imagePath, BIG_FILM_POSTER_IMAGE_INDEX));
		}
	}
	
	/**
	 * Only 1 and 2 map to a resource string; any other value returns null.
	 */
	private String getTypeDescription(int type) {
		String result = null;
		switch (type) {
			case 1:
				result = getContext().getString(R.string.serial_yearInfo);
				break;
			case 2:
				result = getContext().getString(R.string.game_yearInfo);
				break;
		}
		return result;
	}
}
