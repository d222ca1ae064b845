/*
 * Fills a news card with one News item's title, body, a date/source/author line, a thumbnail and a
 * comment count. onFinishInflate looks up the child views and registers a layout listener that
 * resizes the thumbnail to the screen width once a bitmap is present. setNews then fills or hides
 * those views, building the info line with getNewsInfo and the count label with setCommentCount.
 * setNews depends on the view fields that onFinishInflate assigns, so it must be called after
 * inflation has finished.
 */
package com.sytanor.android.news;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytanor.android.Sytanor;
import com.sytanor.android.R;
import com.sytanor.android.api.ImageHintHelper;
import com.sytanor.android.common.TimeDistance;
import com.sytanor.android.data.db.News;
import com.sytanor.android.util.StringUtil;
import com.sytanor.android.util.ViewUtils;
import com.sytanor.android.view.LoadableImageView;

import java.util.regex.Pattern;

public class NewsView extends LinearLayout {

    private TextView vTitle;

    private TextView vContent;

    private TextView vNewsInfo;

    private LoadableImageView vThumb;

    private TextView vCommentCount;

    /**
     * This is shared by every instance, and the static block sets precision to 0 before any
     * getNewsInfo call can read it.
     */
    private static final TimeDistance.Options timeOptions = new TimeDistance.Options();

    static {
        timeOptions.precision = 0;
    }

    public static NewsView inflateInstance(ViewGroup root) {
        // Passing root with attachToRoot false gives the view the parent's layout params without
        // adding it, and the cast requires the layout's root element to be a NewsView.
        return (NewsView) LayoutInflater.from(root.getContext()).inflate(R.layout.news_view, root, false);
    }

    /**
     * This is in raw pixels, not scaled for density, and is subtracted from the screen width when
     * sizing the thumbnail.
     */
    private static final int MARGIN_PX_SIDE = 48;

    public NewsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NewsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        vTitle = (TextView) findViewById(R.id.newsTitle);
        vContent = (TextView) findViewById(R.id.newsContent);
        vNewsInfo = (TextView) findViewById(R.id.newsInfo);

        final Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        vThumb = (LoadableImageView) findViewById(R.id.newsPhoto);
        // This runs on every global layout pass, so it catches the moment a loaded bitmap first
        // appears in the thumbnail.
        vThumb.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // A null drawable means nothing has loaded yet, and the size is then left alone.
                BitmapDrawable d = (BitmapDrawable) vThumb.getDrawable();

                if (d != null) {
                    DisplayMetrics dm = new DisplayMetrics();
                    display.getMetrics(dm);

                    ViewGroup.LayoutParams currParams = vThumb.getLayoutParams();

                    int desiredWidth = dm.widthPixels - MARGIN_PX_SIDE;

                    // requestLayout below triggers another layout pass, and this check stops the
                    // resize once the width already matches. Example: a 1080 px screen gives 1032,
                    // and a 640x360 bitmap (ratio 0.5625) then gets a height of 580 after
                    // truncation.
                    if (currParams.width != desiredWidth) {
                        int w = d.getBitmap().getWidth();
                        int h = d.getBitmap().getHeight();
                        float ratio = ((float) h) / ((float) w);

                        currParams.width = desiredWidth;
                        currParams.height = (int) (((float) currParams.width) * ratio);
                        vThumb.requestLayout();
                    }
                }
            }
        });

        vCommentCount = (TextView) findViewById(R.id.commentCount);
    }

    public void setNews(News news) {
        if (news == null) {
            // The text views are made INVISIBLE and keep their space, while the thumbnail is made
            // GONE and takes none.
            vTitle.setVisibility(INVISIBLE);
            vContent.setVisibility(INVISIBLE);
            vNewsInfo.setVisibility(INVISIBLE);
            vCommentCount.setVisibility(INVISIBLE);
            vThumb.setVisibility(GONE);

        } else {
            String s = news.content == null ? "" : news.content;

            // \s already covers \r and \n. replaceFirst rewrites only the first run of two or more
            // whitespace characters as a blank line, so "A \n\n B\n\n\nC" becomes "A\n\nB\n\n\nC".
            Pattern pattern = Pattern.compile("[\\s\\r\\n]{2,}", Pattern.MULTILINE);
            String content = pattern.matcher(s).replaceFirst("\n\n");

            ViewUtils.setTextOrHide(vTitle, news.title);
            ViewUtils.setTextOrHide(vContent, content);
            ViewUtils.setTextOrHide(vNewsInfo, getNewsInfo(news));

            vThumb.loadUrlPrefixAndPath(ImageHintHelper.getImageHintWidth(news, 320, 0, 2));
            vThumb.setVisibility(VISIBLE);

            // A count of zero or less hides the comment view.
            if (news != null && news.commentsCount > 0) {
                setCommentCount(news.commentsCount);
            } else {
                vCommentCount.setVisibility(GONE);
            }

        }
    }

    /**
     * Puts ", " only between parts that are non-empty, so missing parts leave no stray commas;
     * with no date, one source and one author, the result is "source, author". The builder adds no
     * spans.
     */
    private CharSequence getNewsInfo(News news) {
        String newsDate = "";
        String newsSource = "";
        String newsAuthors = "";

        // Only non-negative timestamps are formatted; a null time or a negative value leaves the
        // date empty.
        if (news.publicationTime != null && news.publicationTime.getTime() > -1L) {
            newsDate = TimeDistance.getMessage(news.publicationTime.getTime(), timeOptions);
        }

        if (news.source != null && news.source.length > 0) {
            newsSource = (newsDate.length() > 0 ? ", " : "") + StringUtil.toCsv(news.source);
        }

        if (news.author != null && news.author.length > 0) {
            newsAuthors = (newsSource.length() > 0 || newsDate.length() > 0 ? ", " : "")
                    + StringUtil.toCsv(news.author);
        }

        SpannableStringBuilder spannable = new SpannableStringBuilder();
        spannable.append(newsDate);
        spannable.append(newsSource);
        spannable.append(newsAuthors);
        return spannable;
    }

    /**
     * This also makes the label visible again if setNews hid it for a zero count.
     */
    public void setCommentCount(int count) {
        vCommentCount.setText(Sytanor.getApp().getResources().getString(R.string.news_comment_count, count));
        vCommentCount.setVisibility(VISIBLE);
    }
}
