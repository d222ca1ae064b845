/*
 * Welcome screen that explains how many films must be rated and offers login or starting to vote.
 * When the user has already voted or the welcome screen is turned off, onCreate opens the rating
 * screen and finishes this one. Each resume refreshes the count label from the current requirement
 * and hides the login button and its separator once a session exists.
 */
package com.sytanor.android.tasteometer;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sytanor.android.Sytanor;
import com.sytanor.android.R;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.util.ActivityUtil;

public class TasteometerStartActivity extends AbstractTasteometerActivity {
    
    View loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Sytanor app = Sytanor.getApp();
        // finish() does not return, so the layout and listeners below are still set up even when
        // the rating screen has been opened.
        if ((app.userFilmVotesCount.get() > 0 || !app.showTasteometerWelcome) && ActivityUtil.openTasteometerRateActivity(this)) {
            finish();
        }
        
        // The bar title and layout are set on every creation, including when the activity is about
        // to close.
        setContentView(R.layout.tasteometer_start_activity);
        setBarTitle(R.string.tasteometer_title);
        
        loginButton = findViewById(R.id.login);
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ActivityUtil.openLoginActivity(TasteometerStartActivity.this, false);
            }
        });
        
        findViewById(R.id.startVoting).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opening the rating screen and finishing this one keeps the welcome screen out of
                // the back stack.
                ActivityUtil.openTasteometerRateActivity(TasteometerStartActivity.this);
                finish();
            }
        });
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        preapareElements();
    }
    
    private void preapareElements() {
        // Recomputed on each resume because the requirement comes from UrlPrefixes and may differ
        // from the last time.
        fillToRateCountLabel(getRequiredVotes());
        
        if (UserSession.isLoggedIn()) {
            // Login controls are only hidden here; nothing shows them again if the session ends
            // while this screen is open.
            loginButton.setVisibility(View.GONE);        
            findViewById(R.id.tasteometer_label_button_separation).setVisibility(View.GONE);
        }
    }
    
    private void fillToRateCountLabel(long filmsToRate) {
        TextView toRateLabel = (TextView) findViewById(R.id.tasteometer_start_2);
        // The count is passed as a Long format argument, so a requirement of 50 fills the string's
        // placeholder with 50.
        String text = getResources().getString(R.string.tasteometer_label_start_2, Long.valueOf(filmsToRate));
        toRateLabel.setText(text);
    }
}
