/*
 * Renders one row of a film ranking list from a RankingElementListItemData holder. setData fills
 * in a poster, a bold "position. title" line with the year, a starred average score with its vote
 * count, and a vote line. The child views are looked up in onFinishInflate, so an instance must
 * come from the layout, for example through inflateInstance, before setData is called. When the
 * user has no vote, the vote line is filled later by an asynchronous compatibility lookup. Its
 * callback goes through updateCompatibilityText, which checks the row's current data so that a
 * reused row drops results for a film it no longer shows.
 */
package com.sytanor.android.ranking;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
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
import com.sytanor.android.api.methods.get.RankingElement;
import com.sytanor.android.cinema.UserCompatibilityPercentLoader;
import com.sytanor.android.common.SpannableStringUtils;
import com.sytanor.android.data.db.Film;
import com.sytanor.android.data.db.UserFilmVote;
import com.sytanor.android.util.ActivityUtil;

import java.text.DecimalFormat;

public class RankingElementListItem extends RelativeLayout implements View.OnClickListener {

    protected ImageView vImage;
    protected TextView vTitle;
    protected TextView vSubTitle;
    protected TextView vVote;

    /**
     * Path of the poster currently shown or loading; setData compares against it to skip reloading
     * the same image, and clearImage uses it to decide whether there is a load to cancel.
     */
    protected String imagePath;
    /**
     * onClick treats -1 as "no film" and does nothing in that case.
     */
    protected long id;
    private RankingElementListItemData data;
    /**
     * Groups thousands, e.g. 12345 becomes "12,345"; the separator follows the default locale's
     * symbols.
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("###,###");

    public static RankingElementListItem inflateInstance(ViewGroup parent) {
        // attachToRoot is false so the caller adds the row itself; the cast requires the layout's
        // root element to be this class.
        final RankingElementListItem view = (RankingElementListItem) LayoutInflater.from(parent
                .getContext()).inflate(R.layout.ranking_element_list_item, parent, false);
        return view;
    }

    public RankingElementListItem(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public RankingElementListItem(final Context context, final AttributeSet attrs,
                                  final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onClick(final View v) {
        if (id != -1) {
            ActivityUtil.openFilmPage(getContext(), id);
        }
    }

    /**
     * Synchronized on the view, like updateCompatibilityText, so a late compatibility callback
     * cannot interleave with a rebind. The data is stored first because that callback reads
     * this.data.
     */
    public synchronized void setData(RankingElementListItemData data) {
        this.data = data;

        Film film = data.getFilm();
        // This local shadows the field; the two are compared below to detect a changed poster.
        String imagePath = null;
        if (film != null) {
            RankingElement rankingElement = data.getRankingElement();
            SpannableStringBuilder afterTitle = new SpannableStringBuilder(data.getPosition() +
                    ". " + film.title);
            SpannableStringUtils.applyBold(getContext(), afterTitle);
            afterTitle.append(" (" + film.year + ")");
            vTitle.setText(afterTitle);

            ImageHint imageHint = ImageHintHelper.getImageHintTvXhigh(film, 4, 2);

            imagePath = imageHint.getPath();

            afterTitle = new SpannableStringBuilder();
            SpannableStringUtils.appendStarBlack(afterTitle);
            // Formats with two decimals in the default locale, e.g. a rate of 7.456 gives " 7.46".
            afterTitle.append(String.format(" %.2f", rankingElement.getRate()));
            SpannableStringUtils.applyBlack(getContext(), afterTitle);
            afterTitle.append(" (" + decimalFormat.format(rankingElement.getVotesCount()) +
                    " g\u0142os\u00f3w)");
            vSubTitle.setText(afterTitle);

            // Reloads only when the path differs: the previous load is cancelled and the image
            // cleared, and an empty new path leaves the thumbnail blank.
            if (!TextUtils.equals(this.imagePath, imagePath)) {
                clearImage();
                this.imagePath = imagePath;
                if (!TextUtils.isEmpty(imagePath)) {
                    ImageLoader.getInstance().loadImage(imageHint, vImage);
                }
            }
        }

        // Hidden first so a recycled row never keeps the previous film's vote line unless a branch
        // below shows it again.
        vVote.setVisibility(View.GONE);
        UserFilmVote vote = data.getVote();
        if (vote != null) {
            SpannableStringBuilder spannable = new SpannableStringBuilder();
            spannable.append("Twoja ocena: ").append(String.valueOf(vote.rate));
            SpannableStringUtils.appendStar(spannable);
            spannable.append("   ");

            // wtsLevel 0 adds no icon, -1 adds the "off" icon, and any other value adds the "on"
            // icon.
            if (data.wtsLevel != 0) {
                if (data.wtsLevel == -1) {
                    SpannableStringUtils.appendWtsOff(spannable);
                } else {
                    SpannableStringUtils.appendWtsOn(spannable);
                }
            }

            vVote.setText(spannable);
            vVote.setVisibility(View.VISIBLE);
        } else if (film != null) {
            UserCompatibilityPercentLoader compatibilityHelper = UserCompatibilityPercentLoader.getInstance
                    ();
            compatibilityHelper.getCompatibilityAsync(film.getId(), UserCompatibilityPercentLoader
                    .Precedence.FILM, new UserCompatibilityPercentLoader.Callback() {
                @Override
                public void onGetCompatibility(Integer percent) {
                    // Here data is the method parameter, so the id is that of the film this
                    // request was made for, even if the row has been rebound since.
                    updateCompatibilityText(data.getFilm().getId(), percent);
                }
            });
        }
    }

    private synchronized void updateCompatibilityText(Long filmId, Integer percent) {
        // Ignores the result if the row now shows a different film, has no film, or has gained a
        // vote in the meantime.
        if (data.getFilm() != null && data.getVote() == null
                && filmId.equals(data.getFilm().getId())) {
            SpannableStringBuilder spannable;
            spannable = new SpannableStringBuilder();

            // The percentage is shown only when wtsLevel is not negative and the percent is known
            // and positive, e.g. 73 gives the taste icon followed by "73% ".
            if (data.wtsLevel >= 0 && percent != null && percent > 0) {
                SpannableStringUtils.appendTasteIcon(spannable);
                spannable.append(percent + "% ");
                vVote.setVisibility(View.VISIBLE);
            }

            if (data.wtsLevel != 0) {
                if (data.wtsLevel == -1) {
                    SpannableStringUtils.appendWtsOff(spannable);
                    spannable.append("Nie insteresuje mnie");
                } else {
                    SpannableStringUtils.appendWtsOn(spannable);
                    spannable.append("Chcę zobaczyć");
                }
                vVote.setVisibility(View.VISIBLE);
            }

            // If neither branch applies, the text becomes empty and the line stays hidden from
            // setData.
            vVote.setText(spannable);
            vVote.refreshDrawableState();
        }
    }

    @Override
    protected void onFinishInflate() {
        // All four views must exist in the inflated layout; setData dereferences them without null
        // checks.
        vImage = (ImageView) findViewById(R.id.thumb);
        vTitle = (TextView) findViewById(R.id.title);
        vSubTitle = (TextView) findViewById(R.id.subTitle);
        vVote = (TextView) findViewById(R.id.filmVoteText);
    }

    protected void clearImage() {
        // Does nothing if no path was recorded, so there is no load to cancel.
        if (!TextUtils.isEmpty(imagePath)) {
            ImageLoader.getInstance().cancelLoad(vImage);
            vImage.setImageDrawable(null);
            imagePath = null;
        }
    }

    public Film getFilm() {
        // Returns null before the first setData call.
        return data == null ? null : data.getFilm();
    }

    /**
     * Only rankingElement and position are set by the constructor; film, vote and wtsLevel are
     * filled in later through setters. A null film leaves the title, subtitle and image unchanged.
     */
    static class RankingElementListItemData {
        private RankingElement rankingElement;
        private Film film;
        private UserFilmVote vote;
        private int position;

        /**
         * Defaults to 0, which shows no icon or label.
         */
        private int wtsLevel;

        public RankingElementListItemData(RankingElement rankingElement, int position) {
            this.rankingElement = rankingElement;
            this.position = position;
        }

        public RankingElement getRankingElement() {
            return rankingElement;
        }

        public void setRankingElement(RankingElement rankingElement) {
            this.rankingElement = rankingElement;
        }

        public Film getFilm() {
            return film;
        }

        public void setFilm(Film film) {
            this.film = film;
        }

        public UserFilmVote getVote() {
            return vote;
        }

        public void setVote(UserFilmVote vote) {
            this.vote = vote;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public int getWtsLevel() {
            return wtsLevel;
        }

        public void setWtsLevel(int wtsLevel) {
            this.wtsLevel = wtsLevel;
        }
    }
}
