/*
 * Shows a film's review with the film title in the bar. onCreate builds the views, reads the film
 * id from the intent, shows what the database already holds and starts the load helper. The helper
 * fetches the film's short info and its review from the API. Each updated method reruns the
 * matching database read, and the UI is filled in the task callback. The helper is stopped in
 * onDestroy.
 */
package com.sytanor.android.cinema;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.activity.ApiLoadHelperWithMessage;
import com.sytanor.android.api.methods.get.GetFilmReview;
import com.sytanor.android.api.methods.get.GetFilmsInfoShort;
import com.sytanor.android.cinema.view.ReviewAuthorFooter;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.FilmReview;
import com.sytanor.android.util.RepertoireUtil;
import com.sytanor.android.util.StringUtil;

import java.sql.SQLException;

public class FilmReviewActivity extends SytanorCommonMenuActivity {

    static final String msgClose = "This activity requires film id!";
    static final int msgLoading = R.string.dialog_loading_review;

    TextView vReviewTitle;
    TextView vReviewText;
    ReviewAuthorFooter vReviewAuthor;

    View vReviewTextLine;
    View vReviewAuthorLine;

    long filmId = -1;

    /**
     * As a field initializer, prepareMethods reads filmId only when start is called in onCreate,
     * which happens after the id is set.
     */
    final ApiLoadHelperWithMessage loadHelper = new ApiLoadHelperWithMessage() {
        @Override
        public void onMethodUpdated(ApiMethodCall<?> method) {
            String methodName = method.getMethodName();
            if ("getFilmReview".equals(methodName)) {
                displayFilmReview();
            } else if ("getFilmsInfoShort".equals(methodName)) {
                displayFilmTitle();
            }
        }

        @Override
        protected ApiMethodCall<?>[] prepareMethods() {
            return new ApiMethodCall<?>[] {
                    new GetFilmsInfoShort(filmId, new ApiMethodCallback[0]),
                    new GetFilmReview(filmId)
            };
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUI();

        // -1 is the default when the extra is absent, and it leads to the close dialog instead of
        // any loading.
        long fId = getIntent().getLongExtra("com.sytanor.android.extra.FILM_ID", -1);
        if (fId == -1) {
            showBeforeCloseDialog(msgClose);
        } else {
            if (this.filmId != fId) {
                this.filmId = fId;
            }
            // Stored data is shown before the network load begins, so the screen fills before any
            // API results arrive.
            displayFilmTitle();
            displayFilmReview();
            loadHelper.start(this, getString(msgLoading));
        }
    }

    @Override
    protected void onDestroy() {
        loadHelper.stop();
        super.onDestroy();
    }

    void displayFilmTitle() {
        // Uses managed task id 1, which is distinct from the id 0 used by displayFilmReview.
        runManagedTask(1, new FwOrmliteTask<String>() {
            @Override
            public String runQuery(FwOrmLiteHelper helper) throws SQLException {
                return RepertoireUtil.getFilmTitleById(helper, FilmReviewActivity.this.filmId);
            }

            @Override
            public void afterQuery(String result) {
                setBarTitle(result);
            }
        });
    }

    void displayFilmReview() {
        runManagedTask(0, new FwOrmliteTask<FilmReview>() {

            @Override
            public FilmReview runQuery(FwOrmLiteHelper helper) throws SQLException {
                return RepertoireUtil.getFilmReview(helper, filmId);
            }

            @Override
            public void afterQuery(FilmReview review) {
                // With no stored review, the text views keep the state set by initUI and the
                // separators and author footer are left untouched.
                if (review != null) {
                    updateDisplay(review.title, review.review, review.authorName, review.authorImagePath);
                }
            }
        });
    }

    void updateDisplay(String reviewTitle, String reviewText, String authorName, String authorAvatar) {
        // A null title or text becomes an empty string; otherwise it passes through
        // StringUtil.trimLines before display.
        vReviewTitle.setText(reviewTitle == null ? "" : StringUtil.trimLines(reviewTitle));
        vReviewText.setText(reviewText == null ? "" : StringUtil.trimLines(reviewText));
        vReviewAuthor.setAuthor(authorAvatar, authorName);

        // The separators and the author footer are made visible only once a review has been
        // displayed.
        showReviewSeparatorsAndAuthor();
    }

    @Override
    public void setBarTitle(CharSequence filmTitle) {
        // An empty or null title, such as the null passed from initUI, shows the plain film_review
        // string; otherwise the title is formatted into film_review_with_title.
        if (TextUtils.isEmpty(filmTitle)){
            super.setBarTitle(R.string.film_review);
        } else {
            super.setBarTitle(getString(R.string.film_review_with_title, filmTitle));
        }
    }

    private void initUI() {
        setContentView(R.layout.film_review_activity);
        vReviewTitle = (TextView) findViewById(R.id.reviewTitle);
        vReviewText = (TextView) findViewById(R.id.reviewText);
        vReviewTextLine = findViewById(R.id.reviewTextLine);
        vReviewAuthor = (ReviewAuthorFooter) findViewById(R.id.reviewAuthor);
        vReviewAuthorLine = findViewById(R.id.reviewAuthorLine);
        setBarTitle(null);
    }

    private void showReviewSeparatorsAndAuthor(){
        vReviewTextLine.setVisibility(View.VISIBLE);
        vReviewAuthorLine.setVisibility(View.VISIBLE);
        vReviewAuthor.setVisibility(View.VISIBLE);
    }
}
