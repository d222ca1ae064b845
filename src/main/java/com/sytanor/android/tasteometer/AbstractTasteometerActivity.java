package com.sytanor.android.tasteometer;

import com.sytanor.android.Sytanor;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.common.UrlPrefixes;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.util.ActivityUtil;

/**
 * Basic tasteometer activity. After the user's counts are loaded, opens the user recommendations (or the finished
 * tasteometer screen) when a user has voted for the number of films specified by {@link UrlPrefixes} under
 * <code>recommendations.votes.requirement</code>. If there is no such property in the {@link UrlPrefixes} then
 * {@link AbstractTasteometerActivity#DEFAULT_REQUIRED_VOTES} votes is needed.
 * 
 */

public abstract class AbstractTasteometerActivity extends SytanorCommonMenuActivity {

    static final int FILMS_COUNT = 40;
    protected static final String RECOMMENDATIONS_VOTES_REQUIREMENT = "recommendations.votes.requirement";
    public static final int DEFAULT_REQUIRED_VOTES = 50;

    @Override
    public boolean requirePhonePortraitOrientation() {
        return true;
    }

    /**
     * Read on every call, so a changed property takes effect without a restart. The default of 50
     * applies only when the property is absent.
     */
    public static int getRequiredVotes() {
        Integer votesCount = UrlPrefixes.getInt(RECOMMENDATIONS_VOTES_REQUIREMENT);
        return votesCount == null ? DEFAULT_REQUIRED_VOTES : votesCount;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Counts are refreshed on each resume, so votes cast on other screens are seen when the
        // user comes back here.
        runManagedTask(6, new UserCountsTask() {

            @Override
            protected void afterQuery(Void result) {
                long votesCount = Sytanor.getApp().userFilmVotesCount.get();
                if (votesCount >= getRequiredVotes()) {
                    // Logged-in users on any tasteometer screen except the finished one go
                    // straight to recommendations. Guests, and the finished screen itself, open
                    // the finished screen instead. This activity is finished only when that call
                    // returns true.
                    if (!TasteometerFinishedActivity.class.equals(AbstractTasteometerActivity.this.getClass()) && UserSession.isLoggedIn()) {
                        ActivityUtil.openUserRecommendations(AbstractTasteometerActivity.this);
                        AbstractTasteometerActivity.this.finish();
                    }
                    else {
                        if (ActivityUtil.openTasteometerFinishedActivity(AbstractTasteometerActivity.this)) {
                            AbstractTasteometerActivity.this.finish();
                        }
                    }
                }
            }
        });
    }

}
