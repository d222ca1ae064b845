/*
 * List row for a film showing the title with its year, the duration and a poster thumbnail, plus
 * optional rate, taste-compatibility and want-to-see badges. setFilm fills the base fields and
 * hides the three badges, which callers then reveal with setRate, setTaste and setWantToSee. The
 * poster loads through ImageLoader, using imagePath and urlPrefix as the record of the current
 * image. A load is skipped when the same pair is already shown. Taps open the film page, except
 * that tapping the taste badge while logged out opens the tasteometer start screen.
 */
package com.sytanor.android.cinema.view;

import android.content.Context;
import android.text.Spannable;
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
import com.sytanor.android.api.ImageLoader;
import com.sytanor.android.cinema.UserCompatibilityPercentLoader;
import com.sytanor.android.data.db.Film;
import com.sytanor.android.data.db.UserFilmWantToSee;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.util.ActivityUtil;

public class FilmInfoHomeView extends RelativeLayout implements View.OnClickListener {
    public static FilmInfoHomeView inflateInstance(ViewGroup root) {
        return (FilmInfoHomeView) LayoutInflater.from(root.getContext()).inflate(R.layout.film_info_home_view, root, false);
    }

    private TextView vTitle;
    private TextView vRate;
    private TextView vWantToSee;
    private TextView vTaste;
    private TextView vDuration;
    private ImageView vThumb;

    private TextAppearanceSpan titleBoldSpan;
    private TextAppearanceSpan rateBoldSpan;

    private UserCompatibilityPercentLoader comLoader = UserCompatibilityPercentLoader.getInstance();

    /**
     * Prefix and path of the image last requested for vThumb; loadImage compares against them to
     * avoid reloading the same poster.
     */
    private String imagePath;
    private String urlPrefix;
    /**
     * -1 marks that no film is shown; setFilm(null) sets it, and clicks then open nothing.
     */
    private long filmId;

    public FilmInfoHomeView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public FilmInfoHomeView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onClick(View v) {
        // The row and vTaste share this listener, so the view argument tells which was tapped; a
        // logged-in tap on vTaste falls through and opens the film page like the row.
        if (v == vTaste && !UserSession.isLoggedIn()) {
            ActivityUtil.openTasteometerStartActivity(getContext());
        } else if (filmId != -1L) {
            ActivityUtil.openFilmPage(v.getContext(), filmId);
        }
    }

    @Override
    protected void onFinishInflate() {
        // In the layout editor the lookups, spans and listeners are skipped.
        if (!isInEditMode()) {
            vTitle = (TextView) findViewById(R.id.title);
            vRate = (TextView) findViewById(R.id.filmRate);
            vTaste = (TextView) findViewById(R.id.filmTaste);
            vWantToSee = (TextView) findViewById(R.id.filmWantToSee);
            vDuration = (TextView) findViewById(R.id.filmDuration);
            vThumb = (ImageView) findViewById(R.id.thumb);
            titleBoldSpan = new TextAppearanceSpan(getContext(), R.style.FwText_HomeListTitle);
            rateBoldSpan = new TextAppearanceSpan(getContext(), R.style.FwText_Bold_Smaller_Bright);
            setOnClickListener(this);
            vTaste.setOnClickListener(this);
        }
    }

    public void setFilm(Film film) {
        if (film == null) {
            filmId = -1L;
            vTitle.setText("");
            vRate.setText("");
            vTaste.setText("");
            vTaste.setVisibility(GONE);
            vWantToSee.setText("");
            vWantToSee.setVisibility(GONE);
            vDuration.setText("");
            clearImage();
        } else {
            filmId = film.getId();
            vTitle.setText(prepareTitleSpan(film), TextView.BufferType.SPANNABLE);
            // The badges are hidden for each new film so that no badge from the previous film
            // stays visible; callers show them again with the setters below.
            vRate.setVisibility(View.GONE);
            vTaste.setVisibility(View.GONE);
            vWantToSee.setVisibility(View.GONE);
            if (TextUtils.isEmpty(film.getDurationText())) {
                vDuration.setVisibility(View.GONE);
                vDuration.setText("");
            } else {
                vDuration.setText(film.getDurationText());
                vDuration.setVisibility(View.VISIBLE);
            }
            loadImage(film.getUrlPrefix(), film.getImagePath());
        }
    }

    public long getFilmId() {
        return filmId;
    }

    public void setRate(int rate) {
        vRate.setText(getResources().getString(R.string.rate_yourRate, rate));
        vRate.setVisibility(View.VISIBLE);
    }

    public void setTaste(int compatibility) {
        // A non-positive compatibility shows "??", while 73 shows "73%".
        vTaste.setText(compatibility > 0 ? String.format("%d", compatibility) + "%" : "??");
        vTaste.setVisibility(View.VISIBLE);
    }

    public void setWantToSee(int level) {
        // Level 0 hides the badge; any other level shows the text from
        // UserFilmWantToSee.getLevelDescription.
        if (level == 0) {
            vWantToSee.setVisibility(View.GONE);
        } else {
            vWantToSee.setText(UserFilmWantToSee.getLevelDescription(getContext(), level));
            vWantToSee.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    private void loadImage(String urlPrefix, String imagePath) {
        // Reloads only when the prefix or path differs from the current pair. A new request first
        // cancels any pending load and restores the placeholder through clearImage. Nothing is
        // requested when either part is empty.
        if (!TextUtils.equals(this.imagePath, imagePath) || !TextUtils.equals(this.urlPrefix, urlPrefix)) {
            clearImage();
            this.imagePath = imagePath;
            this.urlPrefix = urlPrefix;
            if (!TextUtils.isEmpty(imagePath) && !TextUtils.isEmpty(urlPrefix))
                ImageLoader.getInstance().loadImage(urlPrefix, imagePath, vThumb);
        }
    }

    private void clearImage() {
        // Acts only if a real image was requested. Clearing the fields afterwards makes the next
        // loadImage with the same values start a fresh load.
        if (!TextUtils.isEmpty(imagePath) && !TextUtils.isEmpty(urlPrefix)) {
            ImageLoader.getInstance().cancelLoad(vThumb);
            vThumb.setImageResource(R.drawable.fw_thumb_dark_200x290);
            imagePath = null;
            urlPrefix = null;
        }
    }

    private Spannable prepareTitleSpan(Film film) {
        SpannableStringBuilder spannable = new SpannableStringBuilder();
        // Only the title itself gets the bold span, and the year, when present, is appended
        // unstyled in parentheses; a film without a title yields an empty Spannable even if it has
        // a year.
        if (!TextUtils.isEmpty(film.title)) {
            spannable.append(film.title);
            spannable.setSpan(titleBoldSpan, 0, film.title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (film.year != null)
                spannable.append(" (").append(String.valueOf(film.year)).append(")");
        }
        return spannable;
    }
}
