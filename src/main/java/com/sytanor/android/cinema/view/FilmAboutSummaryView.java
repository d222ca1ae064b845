/*
 * Vertical block of labelled film facts (original title, genres, premiere, country, serial seasons
 * and game platforms), each in its own text view. In onFinishInflate every view gets a Factory
 * that turns any text set on it into the view's resource label followed by the value, with the
 * value styled separately. setData and setGameData route values through updateText, which hides
 * empty rows and counts the shown ones. With that count the whole block can be hidden when nothing
 * is shown.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytanor.android.R;

public class FilmAboutSummaryView extends LinearLayout {

    public static FilmAboutSummaryView inflateInstance(ViewGroup root) {
        return (FilmAboutSummaryView) LayoutInflater.from(root.getContext()).inflate(R.layout.film_about_summary_view, root, false);
    }

    private TextView vOrigTitle;
    private TextView vGenres;
    private TextView vPlatforms;
    private TextView vPremiere;
    private TextView vCountry;
    private TextView vSerialEpisodeSeasons;

    public FilmAboutSummaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setData(String originalTitle, String genres, String premieres, String countryString, String serialEpisodeSeasons) {
        int cnt = 0;
        cnt += updateText(vOrigTitle, originalTitle);
        cnt += updateText(vGenres, genres);
        cnt += updateText(vPremiere, premieres);
        cnt += updateText(vCountry, countryString);
        cnt += updateText(vSerialEpisodeSeasons, serialEpisodeSeasons);
        // Hides the whole summary when all five values are empty; platforms are not counted here.
        setVisibility(cnt > 0 ? View.VISIBLE : View.GONE);
    }

    public void setGameData(String platforms) {
        int cnt = 0;
        cnt += updateText(vPlatforms, platforms);
        // Only ever makes the block visible, so calling it after setData shows the platforms row
        // even when setData hid the block; an empty platform string leaves visibility as it was.
        if (cnt > 0)
            setVisibility(View.VISIBLE);
    }

    @Override
    protected void onFinishInflate() {
        vOrigTitle = (TextView) findViewById(R.id.originalTitle);
        vOrigTitle.setSpannableFactory(new Factory(R.string.film_originalTitle));

        vGenres = (TextView) findViewById(R.id.genres);
        vGenres.setSpannableFactory(new Factory(R.string.film_genres));

        vPlatforms = (TextView) findViewById(R.id.platforms);
        vPlatforms.setSpannableFactory(new Factory(R.string.film_platforms));

        vPremiere = (TextView) findViewById(R.id.premiere);
        vPremiere.setSpannableFactory(new Factory(R.string.film_premiere));

        vCountry = (TextView) findViewById(R.id.country);
        vCountry.setSpannableFactory(new Factory(R.string.film_country));

        vSerialEpisodeSeasons = (TextView) findViewById(R.id.serialSeasonsEpisodes);
        vSerialEpisodeSeasons.setSpannableFactory(new Factory(R.string.serial_yearInfoSummary));
    }

    int updateText(TextView view, CharSequence text) {
        int cnt = 0;
        // Empty text is still set as SPANNABLE so that the factory yields an empty Spannable
        // rather than a bare label.
        if (TextUtils.isEmpty(text)) {
            view.setText("", TextView.BufferType.SPANNABLE);
            view.setVisibility(View.GONE);
        } else {
            view.setText(text, TextView.BufferType.SPANNABLE);
            view.setVisibility(View.VISIBLE);
            ++cnt;
        }
        return cnt;
    }

    /**
     * Called by TextView whenever text is set with BufferType.SPANNABLE; the label is resolved
     * once, at construction, from the outer view's resources.
     */
    class Factory extends Spannable.Factory {

        private final String commonTextPart;

        public Factory(int resId) {
            commonTextPart = getResources().getString(resId);
        }

        @Override
        public Spannable newSpannable(CharSequence text) {
            final SpannableStringBuilder spannable = new SpannableStringBuilder();
            int tl = text.length();
            // Empty input returns an empty builder with no label. For an 8-character label and the
            // value "Drama", the span covers 8 to 13 and styles only the value;
            // EXCLUSIVE_INCLUSIVE extends it over text appended at its end.
            if (tl > 0) {
                spannable.append(commonTextPart).append(text);
                int cl = commonTextPart.length();
                spannable.setSpan(new TextAppearanceSpan(getContext(), R.style.FwText_Dark), cl, cl + tl, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            return spannable;
        }
    }
}
