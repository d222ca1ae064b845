/*
 * Screen shown once the tasteometer vote requirement is met, built from a layout whose buttons
 * offer account creation and Facebook or Google login. Login clicks and the activity's start,
 * stop, destroy, dialog and activity-result events are all passed to SytanorLoginHelper. initUI
 * switches between two views by login state: a not-logged view with a full progress bar, success
 * texts and sign-up options, and a logged view with a clock and a waiting label. initUI runs in
 * onCreate and again on every resume, so the screen follows login state changes made while it was
 * hidden. The base class's onResume also starts a counts task before the view is refreshed.
 */
package com.sytanor.android.tasteometer;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AnalogClock;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.common.SytanorLoginHelper;
import com.sytanor.android.common.TextProgressBar;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.util.ActivityUtil;

public class TasteometerFinishedActivity extends AbstractTasteometerActivity {

    TextProgressBar progressBar;
    TextView successLabel;
    TextView successDescription1;
    TextView successDescription2;
    TextView separator;
    TextView waitingLabel;
    View fbLogin;
    View googleLogin;    
    View registerButton;
    AnalogClock analogClock;
    private View vLoginView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.tasteometer_finished_activity);
        
        progressBar = (TextProgressBar)findViewById(R.id.tasteometer_progress);
        registerButton = findViewById(R.id.tasteometer_button_register);
        fbLogin = findViewById(R.id.fbLoginButton);
        googleLogin = findViewById(R.id.googleLoginButton);
        separator = (TextView)findViewById(R.id.tasteometer_label_separator);
        successLabel = (TextView)findViewById(R.id.tasteometer_label_success);
        successDescription1 = (TextView)findViewById(R.id.tasteometer_label_success_text_1);
        successDescription2 = (TextView)findViewById(R.id.tasteometer_label_success_text_2);
        analogClock = (AnalogClock)findViewById(R.id.tasteometer_waiting_clock);
        waitingLabel = (TextView)findViewById(R.id.tasteometer_label_waiting_text_1);
        vLoginView = findViewById(R.id.loginView);
        
        // Maximum and progress are both set to the requirement, so the bar always shows full; with
        // the default of 50 it reads 50 of 50.
        progressBar.setMax(getRequiredVotes());
        progressBar.setProgress(getRequiredVotes());
        registerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ActivityUtil.openCreateAccountActivity(TasteometerFinishedActivity.this);
            }            
        });
        // Each click fetches the login helper for this activity together with the login view
        // before starting that provider's login.
        fbLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SytanorLoginHelper.getInstance(TasteometerFinishedActivity.this, vLoginView).facebookLogin();
            }
        });
        googleLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SytanorLoginHelper.getInstance(TasteometerFinishedActivity.this, vLoginView).googleLogin();
            }
        });    
        initUI();
    }

    @Override
    protected void onStart() {
        // The helper is notified before the superclass starts and after the superclass has not yet
        // stopped; these lifecycle calls pass no login view, unlike the click handlers.
        SytanorLoginHelper.getInstance(this, null).onStart();
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        SytanorLoginHelper.getInstance(this, null).onStop();
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The helper is told about destruction only after the superclass has finished its own
        // teardown.
        SytanorLoginHelper.onDestroy(this);
    }    
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs for every id are built by the login helper, so any dialog this activity shows
        // must be known to it.
        return SytanorLoginHelper.getInstance(this, vLoginView).onCreateDialog(id);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result reaches the login helper after the superclass has handled it.
        SytanorLoginHelper.getInstance(this, vLoginView).onActivityResult(requestCode, resultCode, data);
    }
      
    @Override
    protected void onResume() {
        super.onResume();
        // Runs after super.onResume, so the base class has already started its counts task when
        // the view is rechecked against login state.
        initUI();
    }
    
    private void initUI() {
        if(UserSession.isLoggedIn()) {
            showLoggedView();
        }
        else {
            showNotLoggedView();
        }
    }
    
    /**
     * Shows the progress bar, success texts and sign-up options and hides the waiting views;
     * showLoggedView sets the same views the other way, so a view added to one must be set in
     * both.
     */
    private void showNotLoggedView() {
        setBarTitle(R.string.tasteometer_title);
        progressBar.setVisibility(View.VISIBLE);
        registerButton.setVisibility(View.VISIBLE);
        separator.setVisibility(View.VISIBLE);
        fbLogin.setVisibility(View.VISIBLE);
        googleLogin.setVisibility(View.VISIBLE);
        successLabel.setVisibility(View.VISIBLE);
        successDescription1.setVisibility(View.VISIBLE);
        successDescription2.setVisibility(View.VISIBLE);
        analogClock.setVisibility(View.GONE);
        waitingLabel.setVisibility(View.GONE);
    }
    
    
    private void showLoggedView() {
        // The bar title changes to the recommendations title while the user waits.
        setBarTitle(R.string.recommendations_title);
        progressBar.setVisibility(View.GONE);
        separator.setVisibility(View.GONE);
        registerButton.setVisibility(View.GONE);
        fbLogin.setVisibility(View.GONE);
        googleLogin.setVisibility(View.GONE);
        successLabel.setVisibility(View.GONE);
        successDescription1.setVisibility(View.GONE);
        successDescription2.setVisibility(View.GONE);
        analogClock.setVisibility(View.VISIBLE);
        waitingLabel.setVisibility(View.VISIBLE);
    }

}
