/*
 * Shows a compact film row: a bold title with its year, an average rate with the number in bold,
 * an optional duration, a thumbnail and, when asked for, a compatibility percentage fetched
 * asynchronously. Instances come from inflateInstance, and onFinishInflate looks up the child
 * views and builds the text spans, so setFilm works only after inflation. setFilm stores filmId,
 * which the async compatibility callback and onClick both read: the callback ignores results for a
 * film that is no longer bound, and a click opens the film page unless filmId is -1. imagePath and
 * urlPrefix remember the last thumbnail request, so loadImage and clearImage restart or cancel
 * loading only when those values change.
 */
package com.sytanor.android.cinema.view;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.api.ImageHint;
import com.sytanor.android.api.ImageHintHelper;
import com.sytanor.android.api.ImageLoader;
import com.sytanor.android.cinema.UserCompatibilityPercentLoader;
import com.sytanor.android.data.db.Film;
import com.sytanor.android.util.ActivityUtil;

public class FilmInfoShortView extends RelativeLayout implements View.OnClickListener {

	private UserCompatibilityPercentLoader comLoader;
	/**
	 * Built once in onFinishInflate and applied to the number inside both the rate string and the
	 * taste string.
	 */
	private TextAppearanceSpan rateBoldSpan;
	private TextAppearanceSpan titleBoldSpan;
	
	private TextView vTitle;
	private TextView vDuration;
	private TextView vRate;
	private TextView vTaste;
	private ImageView vThumb;
	
	/**
	 * -1 means no film is bound; onClick and the compatibility callback both compare against this
	 * value.
	 */
	private long filmId;
	/**
	 * Last image path and URL prefix requested for vThumb; loadImage compares a film's values with
	 * these, and clearImage resets them to null.
	 */
	private String imagePath;
	private String urlPrefix;
	
	public static FilmInfoShortView inflateInstance(ViewGroup root) {
		FilmInfoShortView myView = (FilmInfoShortView) LayoutInflater.from(root.getContext()).inflate(
				R.layout.film_info_short_view, root, false);
		return myView;
	}
	
	public FilmInfoShortView(Context context, AttributeSet attrs) {
		super(context, attrs);
		comLoader = UserCompatibilityPercentLoader.getInstance();
	}
	
	public FilmInfoShortView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		comLoader = UserCompatibilityPercentLoader.getInstance();
	}
	
	@Override
	protected void onFinishInflate() {
		// Skipped in the layout editor, so these fields stay null there; everywhere else setFilm
		// depends on these lookups having run.
		if (!isInEditMode()) {
			vTitle = (TextView) findViewById(R.id.title);
			vRate = (TextView) findViewById(R.id.filmRate);
			vTaste = (TextView) findViewById(R.id.filmTaste);
			vDuration = (TextView) findViewById(R.id.filmDuration);
			
			vThumb = (ImageView) findViewById(R.id.thumb);
			
			rateBoldSpan = new TextAppearanceSpan(getContext(), R.style.FwText_Bold_Smaller_Dark);
			titleBoldSpan = new TextAppearanceSpan(getContext(), R.style.FwText_Bold_Dark);
			
			setOnClickListener(this);
		}
	}
	
	/**
	 * A null film empties every text, hides the taste line and clears the thumbnail. With hasRate
	 * true the taste line stays hidden and no request is made; with false it stays hidden until a
	 * positive percentage arrives.
	 */
	public void setFilm(final Film film, boolean hasRate) {
		if (film == null) {
			filmId = -1;
			vTitle.setText("");
			vRate.setText("");
			vTaste.setText("");
			vTaste.setVisibility(View.GONE);
			vDuration.setText("");
			
			clearImage();
		} else {
			filmId = film.getId();
			
			vTitle.setText(prepareTitleSpan(film), TextView.BufferType.SPANNABLE);
			vRate.setText(prepareRateSpan(film), TextView.BufferType.SPANNABLE);
			
			if (!hasRate) {
				vTaste.setText("");
				vTaste.setVisibility(View.GONE);
				// vTaste is emptied and hidden before the request, so a percentage from the
				// previously bound film does not stay visible while the new result loads.
				comLoader.getCompatibilityAsync(filmId, UserCompatibilityPercentLoader.Precedence.CINEMA,
						new UserCompatibilityPercentLoader.Callback() {
					@Override
					public void onGetCompatibility(Integer result) {
						// Only a positive percentage for the still-bound film is shown. On null or 0,
						// vTaste stays hidden.
						if (filmId == film.getId() && result != null && result > 0) {
							vTaste.setText(prepareTasteSpan(film, result), TextView.BufferType.SPANNABLE);
							vTaste.setVisibility(View.VISIBLE);
						}
					}
				});
			} else {
				vTaste.setVisibility(View.GONE);
			}
			
			// A null or empty duration hides the view so it takes no space in the layout.
			if (TextUtils.isEmpty(film.getDurationText())) {
				vDuration.setVisibility(View.GONE);
				vDuration.setText("");
			} else {
				vDuration.setText(film.getDurationText());
				vDuration.setVisibility(View.VISIBLE);
			}
			
			loadImage(film);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	private void loadImage(Film film) {
		String urlPrexix = film.getUrlPrefix();
		String imagePath = film.getImagePath();
		// Loading restarts only when the path or the prefix differs (TextUtils.equals also handles
		// nulls), so rebinding the same film keeps the current image and request.
		if (!TextUtils.equals(this.imagePath, imagePath) || !TextUtils.equals(this.urlPrefix, urlPrexix)) {
			clearImage();
			this.imagePath = imagePath;
			this.urlPrefix = urlPrexix;
			
			// A load starts only when both values are non-empty; otherwise the new values are
			// stored and no image is requested.
			if (!TextUtils.isEmpty(imagePath) && !TextUtils.isEmpty(urlPrexix)) {
				ImageHint imageHint = ImageHintHelper.getImageHintTvXhigh(film, 4, 2);
				ImageLoader.getInstance().loadImage(imageHint, vThumb);
			}
		}
	}
	
	private void clearImage() {
		// Acts only when a load could have been started, that is, when both stored values are
		// non-empty; it cancels a pending request before dropping the drawable.
		if (!TextUtils.isEmpty(imagePath) && !TextUtils.isEmpty(urlPrefix)) {
			ImageLoader.getInstance().cancelLoad(vThumb);
			vThumb.setImageDrawable(null);
			imagePath = null;
			urlPrefix = null;
		}
	}
	
	private Spannable prepareRateSpan(Film film) {
		// Example: an avgRate of 6.84 gives postString "6.8", with the decimal separator of the
		// default locale. The resource string takes it as a format argument, indexOf finds where
		// it landed, and only those characters get rateBoldSpan. If it is not found, the text
		// stays plain.
		String postString = String.format("%.1f", film.avgRate);
		
		String prefixString = getResources().getString(R.string.rateInfo_rate, postString);
		
		int boldStart = prefixString.indexOf(postString);
		SpannableString spannable = new SpannableString(prefixString);
		if (boldStart > -1) {
			spannable.setSpan(rateBoldSpan, boldStart, boldStart + postString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}
	
	private Spannable prepareTasteSpan(Film film, Integer taste) {
		// Example: a taste of 87 gives "87", which is bolded the same way as in prepareRateSpan
		// and with the same span.
		String postString = String.format("%d", taste);
		
		String prefixString = getResources().getString(R.string.tasteInfo_taste, postString);
		
		int boldStart = prefixString.indexOf(postString);
		SpannableString spannable = new SpannableString(prefixString);
		if (boldStart > -1) {
			spannable.setSpan(rateBoldSpan, boldStart, boldStart + postString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}
	
	private Spannable prepareTitleSpan(Film film) {
		SpannableStringBuilder spannable = new SpannableStringBuilder();
		
		// An empty title gives an empty spannable, and the year is dropped with it. The bold span
		// ends at the title length and is EXCLUSIVE_EXCLUSIVE, so the year appended in parentheses
		// keeps the default appearance.
		if (!TextUtils.isEmpty(film.title)) {
			spannable.append(film.title);
			spannable.setSpan(titleBoldSpan, 0, film.title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			if (film.year != null) {
				spannable.append(" (").append(String.valueOf(film.year)).append(")");
			}
		}
		
		return spannable;
	}

	@Override
	public void onClick(View v) {
		if (filmId != -1) {
			ActivityUtil.openFilmPage(v.getContext(), filmId);
		}
	}
	
}
