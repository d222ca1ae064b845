/*
 * Walks a user through up to three consent screens, then opens WelcomeActivity and finishes. An
 * anonymous user sees step 1 once, and the choice is saved only in default shared preferences. For
 * a logged-in user, the UserData comes from an intent extra or an IsLoggedUser request. showStep
 * counts the unanswered items and opens the first one. Each accepted step posts the answer, writes
 * it into UserSession, saves the session and advances stepNumber until it equals numberOfSteps.
 * All steps share one layout: each step hides and shows sections and replaces the listener of the
 * same accept and decline buttons.
 */
package com.sytanor.android;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.api.methods.get.IsLoggedUser;
import com.sytanor.android.api.methods.post.AcceptRODORegulations;
import com.sytanor.android.api.methods.post.SetSytanorMarketingConsent;
import com.sytanor.android.api.methods.post.SetPersonalizedAdvertising;
import com.sytanor.android.data.flat.UserData;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.util.FontUtil;

/**
 * Extends ApiClientActivity for getApiServiceConnection, which every consent request below is sent
 * through.
 */
public class WelcomeRODOActivity extends ApiClientActivity {

    /**
     * onCreate checks only whether this key is present, to decide if an anonymous user has already
     * passed step 1. The stored boolean is the ad choice itself.
     */
    public static final String PREF_RODO_ANONYMOUS_PERSONALIZED_ADS = "rodo.anonymous.personalizedAds";

    /**
     * The ad choice sent or stored by step 1. It starts true and changes only through the toggle's
     * listener.
     */
    private boolean personalizedAdvertising = true;
    /**
     * The count of unanswered consent items, set by showStep from getNumberOfSteps. It stays 0 on
     * the anonymous path.
     */
    private int numberOfSteps;
    /**
     * The 1-based position shown in the counter. Each accept handler compares it with
     * numberOfSteps before incrementing, to decide whether to launch the app or show the next
     * step.
     */
    private int stepNumber = 1;
    /**
     * When true, the accept and decline handlers advance or launch without sending any server
     * request.
     */
    private boolean mock = false;

    /**
     * A caller may put a Serializable UserData under this key, so onCreate can skip the
     * IsLoggedUser round trip.
     */
    public static final String EXTRA_USER_DATA = "com.sytanor.android.user.session";

    /**
     * The default shared preferences of the application context, which hold
     * PREF_RODO_ANONYMOUS_PERSONALIZED_ADS.
     */
    private SharedPreferences settings;

    /**
     * The user record the step flow was started from. showStep2 reads its acceptedRODORegulations
     * to decide whether to skip to step 3.
     */
    private UserData userData;

    /**
     * Empty override, so nothing runs through doAds for this activity.
     */
    @Override
    protected void doAds() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a connection, it shows a toast and finishes before any layout or preferences are
        // set up.
        if (!Sytanor.isOnline()) {
            Toast.makeText(this, R.string.error_no_connection, Toast.LENGTH_LONG).show();
            finish();
        } else {
            setContentView(R.layout.welcome_rodo_activity);

            // The preferences must be loaded before the branches below, because both the anonymous
            // check and step 1's accept handler read them.
            settings = PreferenceManager.getDefaultSharedPreferences(Sytanor.getApp());

            if (!UserSession.isLoggedIn()) {
                // user not logged in
                if (settings.contains(PREF_RODO_ANONYMOUS_PERSONALIZED_ADS)) {
                    // not the first time
                    launchApp();
                } else {
                    // First visit without a login: only step 1 is shown. Its accept button stores
                    // the choice locally and launches the app, with no step counter.
                    showStep1();
                }
            } else {
                // user logged in
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    // If the caller passed a UserData, it is used as is, and the return skips the
                    // server request below.
                    UserData data = (UserData) extras.getSerializable(EXTRA_USER_DATA);
                    if (data != null) {
                        showStep(data);
                        return;
                    }
                }
                // Asks the server for the current user. The layout stays in its loading state
                // until this callback runs.
                getApiServiceConnection().sendMethodsGet(
                        new IsLoggedUser(new ApiMethodCallback(this) {
                            @Override
                            public void onMethodReturn(ApiMethodCall<?> method) {
                                // A failed request ends the screen with an error toast, because
                                // the steps cannot be chosen without UserData.
                                if (!method.isSuccess()) {
                                    Toast.makeText(WelcomeRODOActivity.this, R.string.rodo_error_server_problem, Toast.LENGTH_LONG).show();
                                    WelcomeRODOActivity.this.finish();
                                } else {
                                    // The cached result is cast to UserData; showStep then needs
                                    // its three consent fields.
                                    showStep((UserData) method.getCachedResult());
                                }
                            }
                        })
                );
            }
        }
    }

    /**
     * Stores the user both here and in UserSession, shows the step counter, then opens the first
     * unanswered step. The checks run in step order (ads, regulations, marketing), so later steps
     * follow through the accept handlers.
     */
    private void showStep(UserData data) {
        userData = data;
        // Keeps the session in step with the record these steps will update through
        // UserSession.getLoggedUser().
        UserSession.updateUserData(userData);

        findViewById(R.id.rodo_step).setVisibility(View.VISIBLE);
        numberOfSteps = getNumberOfSteps(userData);
        // stepNumber is still 1 here, so the counter reads, for example, "1 / 2".
        updateStepNumber();

        // Zero unanswered items means nothing to ask, so it goes straight to the app.
        if (numberOfSteps == 0) {
            launchApp();
        } else if (userData.personalizedAdvertising == null) {
            showStep1();
        } else if (!userData.acceptedRODORegulations) {
            showStep2();
        } else if (userData.sytanorMarketingConsent == null) {
            showStep3();
        }
    }

    /**
     * Starts from 3 and subtracts one for each item already answered. For example, regulations
     * accepted with ads and marketing both null gives 3 - 1 = 2. A false regulations flag counts
     * as unanswered, while a false ad or marketing value counts as answered, since only null is
     * treated as unanswered.
     */
    private int getNumberOfSteps(UserData userData) {
        int steps = 3;
        if (userData.acceptedRODORegulations) {
            steps--;
        }
        if (userData.personalizedAdvertising != null) {
            steps--;
        }
        if (userData.sytanorMarketingConsent != null) {
            steps--;
        }
        return steps;
    }

    /**
     * Adds ClickableSpan action to text delimited by // markers.
     */
    private void addTextClickAction(final String str, final TextView tv, final ClickableSpan action) {

        // The first two "//" markers bound the clickable part. The indices are found in the raw
        // string and then shifted to fit the string with the markers removed.
        final String delimiter = "//";
        final int commandLength = delimiter.length();
        final int[] textIndices = new int[2];
        int prevIndex = -1;

        int i = 0;
        while (i < 2) {
            // Each search starts one past the previous match. With fewer than two markers, it
            // throws IllegalArgumentException, so each resource string passed here must contain
            // the pair.
            prevIndex = str.indexOf(delimiter, prevIndex + 1);
            if (prevIndex != -1) {
                textIndices[i] = prevIndex;
            } else {
                throw new IllegalArgumentException("The text'" + str + "' has missing markers (" + delimiter + ")");
            }
            i++;
        }

        // The first marker's index needs no shift, because nothing is removed before it. The
        // second shifts left by the first marker's length. In "ab//cd//e", the markers are at 2
        // and 6, the end becomes 4, and the span covers "cd" in "abcde".
        textIndices[1] -= commandLength;
        // Removes every "//", not just the two found. A third marker would shift the text after
        // it, but not the span, which lies before it.
        String toDisplay = str.replace(delimiter, "");

        SpannableString ss = new SpannableString(toDisplay);

        // Wraps the caller's action, so the only styling applied is the accent color below.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                action.onClick(widget);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Since the super method is not called, the span gets the accent color but none of
                // ClickableSpan's default link drawing, such as the underline.
                ds.setColor(getResources().getColor(R.color.text_accent));
            }
        };

        ss.setSpan(clickableSpan, textIndices[0], textIndices[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        tv.setText(ss);
        // Without LinkMovementMethod, the TextView would not pass touches to the ClickableSpan and
        // the link would do nothing.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void showStep1() {
        applyFonts(1);
        findViewById(R.id.rodo_layout_main).setVisibility(View.VISIBLE);
        findViewById(R.id.rodo_throbber).setVisibility(View.GONE);

        TextView rodoHeaderSecondText = (TextView) findViewById(R.id.rodo_header_second);

        // Picks the same label that is set on the accept button below, so the header text quotes
        // the button the user sees.
        String proceedStr = getString(UserSession.isLoggedIn() ? R.string.rodo_got_it_proceed : R.string.rodo_got_it);
        String headerSecondStr = getString(R.string.rodo_header_second, proceedStr);

        rodoHeaderSecondText.setText(headerSecondStr);

        // Headings and contents are paired by index. The loop runs over contentHeaders.length, so
        // contentTexts must have at least as many entries.
        int[] contentHeaders = {
                R.string.rodo_info_heading1,
                R.string.rodo_info_heading2,
                R.string.rodo_info_heading3,
                R.string.rodo_info_heading4,
                R.string.rodo_info_heading5,
                R.string.rodo_info_heading6,
                R.string.rodo_info_heading7,
                R.string.rodo_info_heading8,
                R.string.rodo_info_heading9,
                R.string.rodo_info_heading10,
                R.string.rodo_info_heading11,
                R.string.rodo_info_heading12};

        int[] contentTexts = {
                R.string.rodo_info_content1,
                R.string.rodo_info_content2,
                R.string.rodo_info_content3,
                R.string.rodo_info_content4,
                R.string.rodo_info_content5,
                R.string.rodo_info_content6,
                R.string.rodo_info_content7,
                R.string.rodo_info_content8,
                R.string.rodo_info_content9,
                R.string.rodo_info_content10,
                R.string.rodo_info_content11,
                R.string.rodo_info_content12};

        // Only the content whose resource id matches this one gets the clickable toggle for the ad
        // box.
        int textWithHyperlink = R.string.rodo_info_content9;
        ViewGroup container = (ViewGroup) findViewById(R.id.rodo_step1);

        Typeface latoRegularTypeface = FontUtil.getTypeface("Lato-Regular.ttf", this);
        Typeface latoBoldTypeface = FontUtil.getTypeface("Lato-Bold.ttf", this);

        // applyDimension turns dp and sp into pixels. For example, at density 2, the 24dp top
        // margin becomes 48 px, truncated by the int cast.
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();

        //  --------------------
        //      heading
        //  --------------------

        LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        headingParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, displayMetrics);
        headingParams.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, displayMetrics);

        // Passed as extra line spacing with multiplier 1 below, so only these pixels are added
        // between lines.
        float headingLineSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 6, displayMetrics);

        //  --------------------
        //      content
        //  --------------------

        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        float contentLineSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, displayMetrics);

        // The insert positions below assume the container already holds one child at index 0,
        // before the first heading. addView throws if the index is past the end.
        int bias = 0;
        // Each pass inserts a heading and its content as neighbors. For example, with bias 0, i =
        // 0 goes to 1 and 2, and i = 8 goes to 17 and 18.
        for (int i = 0; i < contentHeaders.length; i += 1) {

            //  --------------------
            //      heading
            //  --------------------

            TextView heading = new TextView(this);

            heading.setLayoutParams(headingParams);
            heading.setText(contentHeaders[i]);
            // The typeface is set after setTextAppearance, because a text appearance may set its
            // own typeface, which would otherwise replace Lato.
            heading.setTextAppearance(this, R.style.rodo_text_info_heading);
            heading.setTypeface(latoBoldTypeface);
            heading.setLineSpacing(headingLineSpacing, 1);

            // The LayoutParams objects are shared by all headings and all contents. They are only
            // read by the views, never changed per view.
            container.addView(heading, i * 2 + 1 + bias);

            //  --------------------
            //      content
            //  --------------------

            TextView content = new TextView(this);

            content.setLayoutParams(contentParams);
            content.setText(contentTexts[i]);
            content.setTextAppearance(this, R.style.rodo_text_info_content);
            content.setTypeface(latoRegularTypeface);
            content.setLineSpacing(contentLineSpacing, 1);

            container.addView(content, (i + 1) * 2 + bias);

            if (contentTexts[i] == textWithHyperlink) {

                // From here on, one more slot is skipped. The child that stood after the earlier
                // entries (index 19 after i = 8) stays right after the ninth content, and the rest
                // follow it.
                bias = 1;

                // The raw string with its "//" markers is read again. addTextClickAction replaces
                // the text set above with a marker-free span version.
                String str = getString(R.string.rodo_info_content9);

                addTextClickAction(str, content, new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // Each tap toggles the ad box between visible and gone.
                        final View rodoPersonalizedAdsBoxView = findViewById(R.id.rodo_personalized_ads_box);
                        if (rodoPersonalizedAdsBoxView.getVisibility() == View.VISIBLE) {
                            rodoPersonalizedAdsBoxView.setVisibility(View.GONE);
                        } else {
                            rodoPersonalizedAdsBoxView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }

        ToggleButton personalisedAdvertisingButton = (ToggleButton) findViewById(R.id.rodo_personalised_ads_switch);
        // Only records the choice. Nothing is sent or saved until the accept button is pressed.
        personalisedAdvertisingButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                personalizedAdvertising = isChecked;
            }
        });

        final Button acceptRODOButton = (Button) findViewById(R.id.rodo_accept);
        acceptRODOButton.setText(UserSession.isLoggedIn() ? R.string.rodo_got_it_proceed : R.string.rodo_got_it);
        acceptRODOButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!UserSession.isLoggedIn()) {
                    // Anonymous path: writing the key also marks step 1 as done for later
                    // launches. commit writes synchronously before the app is launched.
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean(PREF_RODO_ANONYMOUS_PERSONALIZED_ADS, personalizedAdvertising);
                    editor.commit();

                    // Disabled so that a second tap cannot launch the app twice before this
                    // activity finishes.
                    acceptRODOButton.setEnabled(false);
                    launchApp();
                } else { // Logged in user
                    if (mock) {
                        if (stepNumber == numberOfSteps) {
                            launchApp();
                        } else {
                            stepNumber += 1;
                            showStep2();
                        }
                    } else {
                        // On failure, only a toast is shown and the screen stays, so the user can
                        // press accept again.
                        getApiServiceConnection().sendMethodsPost(
                                new SetPersonalizedAdvertising(personalizedAdvertising, new ApiMethodCallback(WelcomeRODOActivity.this) {
                                    @Override
                                    public void onMethodReturn(ApiMethodCall<?> method) {
                                        if (!method.isSuccess()) {
                                            Toast.makeText(WelcomeRODOActivity.this, R.string.rodo_error_server_problem_try_again_later, Toast.LENGTH_LONG).show();
                                        } else {
                                            // The server accepted the choice, so the session copy
                                            // is updated and saved, to keep later reads in step.
                                            UserSession.getLoggedUser().personalizedAdvertising = personalizedAdvertising;
                                            UserSession.saveInstance();

                                            // Also stores the choice locally if no anonymous
                                            // choice exists, so step 1 is skipped after a later
                                            // logout.
                                            if (!settings.contains(PREF_RODO_ANONYMOUS_PERSONALIZED_ADS)) {
                                                settings.edit().putBoolean(PREF_RODO_ANONYMOUS_PERSONALIZED_ADS, personalizedAdvertising).commit();
                                            }

                                            // For example, with numberOfSteps 1 and stepNumber 1,
                                            // the app launches. With 3, the counter moves to 2 and
                                            // showStep2 runs.
                                            if (stepNumber == numberOfSteps) {
                                                launchApp();
                                            } else {
                                                stepNumber += 1;
                                                showStep2();
                                            }
                                        }
                                    }
                                })
                        );
                    }
                }

            }
        });
    }

    /**
     * Sets the header and accept-button fonts for every step, then the fonts of the views of the
     * given step. The step counter font is set only for a logged-in user, the only case in which
     * the counter is shown.
     */
    private void applyFonts(int step) {

        Typeface ptSansNarrowBoldTypeface = FontUtil.getTypeface("PT_Sans-Narrow-Web-Bold.ttf", this);
        Typeface latoRegularTypeface = FontUtil.getTypeface("Lato-Regular.ttf", this);
        Typeface latoBoldTypeface = FontUtil.getTypeface("Lato-Bold.ttf", this);

        ((TextView) findViewById(R.id.rodo_header_first)).setTypeface(ptSansNarrowBoldTypeface);
        ((TextView) findViewById(R.id.rodo_header_second)).setTypeface(latoRegularTypeface);
        ((Button) findViewById(R.id.rodo_accept)).setTypeface(latoBoldTypeface);

        if (UserSession.isLoggedIn()) {
            Typeface ptSansNarrowRegularTypeface = FontUtil.getTypeface("PT_Sans-Narrow-Web-Regular.ttf", this);
            ((TextView) findViewById(R.id.rodo_step)).setTypeface(ptSansNarrowRegularTypeface);
        }

        // Any step other than 1, 2 or 3 changes only the common views.
        switch (step) {
            case 1:
                ((TextView) findViewById(R.id.rodo_info_intro)).setTypeface(latoRegularTypeface);
                ((TextView) findViewById(R.id.rodo_personalised_ads_label)).setTypeface(latoBoldTypeface);
                ((TextView) findViewById(R.id.rodo_personalised_ads_no)).setTypeface(latoRegularTypeface);
                ((TextView) findViewById(R.id.rodo_personalised_ads_yes)).setTypeface(latoRegularTypeface);
                break;

            case 2:
                ((Button) findViewById(R.id.rodo_decline)).setTypeface(latoRegularTypeface);
                ((TextView) findViewById(R.id.rodo_step2_consent1)).setTypeface(latoRegularTypeface);
                ((TextView) findViewById(R.id.rodo_step2_consent2)).setTypeface(latoRegularTypeface);
                break;

            case 3:
                ((Button) findViewById(R.id.rodo_decline)).setTypeface(latoRegularTypeface);
                ((TextView) findViewById(R.id.rodo_step3_consent1)).setTypeface(latoRegularTypeface);
                ((TextView) findViewById(R.id.rodo_step3_footer)).setTypeface(latoRegularTypeface);
                break;
        }
    }

    private void showStep2() {
        // Regulations already accepted: not counted as a step, so it moves straight to step 3.
        if (userData.acceptedRODORegulations) {
            showStep3();
        } else {
            // Shows step 2 inside the same layout. Step 1's section is hidden, and the ruler,
            // decline button and main layout are made visible in case the screen came straight
            // from the loading state.
            applyFonts(2);
            updateStepNumber();
            findViewById(R.id.rodo_ruler).setVisibility(View.VISIBLE);
            findViewById(R.id.rodo_decline).setVisibility(View.VISIBLE);
            findViewById(R.id.rodo_step1).setVisibility(View.GONE);
            findViewById(R.id.rodo_throbber).setVisibility(View.GONE);
            findViewById(R.id.rodo_layout_main).setVisibility(View.VISIBLE);
            ScrollView scroll = (ScrollView) findViewById(R.id.rodo_scroll);
            // The shared scroll view may still be scrolled down from step 1, so it is reset to the
            // top.
            scroll.scrollTo(0, 0);
            ((TextView) findViewById(R.id.rodo_header_first)).setText(R.string.rodo_step2_header_first);
            ((TextView) findViewById(R.id.rodo_header_second)).setText(R.string.rodo_step2_header_second);

            (findViewById(R.id.rodo_step2)).setVisibility(View.VISIBLE);

            TextView step2ConsentTextView = (TextView) findViewById(R.id.rodo_step2_consent1);
            String step2ConsentText = getString(R.string.rodo_step2_consent1);

            // The marked part of the consent text opens the regulations page in an outside viewer,
            // through ACTION_VIEW with an HTML type.
            addTextClickAction(step2ConsentText, step2ConsentTextView, new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse("http://www.moviesite.example/regulations"), "text/html");
                    startActivity(intent);
                }
            });

            Button acceptButton = (Button) findViewById(R.id.rodo_accept);
            acceptButton.setText(R.string.rodo_agree_proceed);
            // setOnClickListener replaces step 1's handler on the same button, so a press now
            // belongs only to step 2.
            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mock) {
                        if (stepNumber == numberOfSteps) {
                            launchApp();
                        } else {
                            stepNumber += 1;
                            showStep3();
                        }
                    } else {
                        // On failure, the screen stays with a toast, so accept can be pressed
                        // again. On success, the session records the acceptance before moving on.
                        getApiServiceConnection().sendMethodsPost(new AcceptRODORegulations(new ApiMethodCallback(WelcomeRODOActivity.this) {
                            @Override
                            public void onMethodReturn(ApiMethodCall<?> method) {
                                if (!method.isSuccess()) {
                                    Toast.makeText(WelcomeRODOActivity.this, R.string.rodo_error_server_problem_try_again_later, Toast.LENGTH_LONG).show();
                                } else {
                                    UserSession.getLoggedUser().acceptedRODORegulations = true;
                                    UserSession.saveInstance();
                                    // For example, with numberOfSteps 2 and stepNumber 2 after
                                    // step 1, the app launches. Otherwise the counter goes up and
                                    // step 3 is shown.
                                    if (stepNumber == numberOfSteps) {
                                        launchApp();
                                    } else {
                                        stepNumber += 1;
                                        showStep3();
                                    }
                                }
                            }
                        }));
                    }

                }
            });

            Button declineButton = (Button) findViewById(R.id.rodo_decline);
            declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fragment manager shows the dialog under the tag "Step2Dialog".
                    DialogFragment declineDialog = new Step2DeclineDialog();
                    declineDialog.show(getSupportFragmentManager(), "Step2Dialog");

                }
            });
        }
    }

    /**
     * Shows the marketing consent section and hides the sections of steps 1 and 2. Its accept
     * button sends true, and the decline dialog sends false.
     */
    private void showStep3() {
        applyFonts(3);
        updateStepNumber();
        findViewById(R.id.rodo_ruler).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.rodo_header_first)).setText(R.string.rodo_step3_header_first);
        ((TextView) findViewById(R.id.rodo_header_second)).setText(R.string.rodo_step3_header_second);
        findViewById(R.id.rodo_decline).setVisibility(View.VISIBLE);
        findViewById(R.id.rodo_step1).setVisibility(View.GONE);
        findViewById(R.id.rodo_step2).setVisibility(View.GONE);
        findViewById(R.id.rodo_step3).setVisibility(View.VISIBLE);
        findViewById(R.id.rodo_throbber).setVisibility(View.GONE);
        findViewById(R.id.rodo_layout_main).setVisibility(View.VISIBLE);
        ScrollView scroll = (ScrollView) findViewById(R.id.rodo_scroll);
        // Reset to the top for the same reason as in step 2.
        scroll.scrollTo(0, 0);
        final Button acceptButton = (Button) findViewById(R.id.rodo_accept);
        acceptButton.setText(R.string.rodo_agree);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mock) {
                    // In mock mode, the button is disabled and the app is launched at once.
                    v.setEnabled(false);
                    launchApp();
                }
                // Sends a marketing consent of true. On failure, the button stays enabled for
                // another try.
                getApiServiceConnection().sendMethodsPost(new SetSytanorMarketingConsent(true, new ApiMethodCallback(WelcomeRODOActivity.this) {
                    @Override
                    public void onMethodReturn(ApiMethodCall<?> method) {
                        if (!method.isSuccess()) {
                            Toast.makeText(WelcomeRODOActivity.this, R.string.rodo_error_server_problem_try_again_later, Toast.LENGTH_LONG).show();
                        } else {
                            // Disabled only on success, so a second tap cannot start another
                            // launch while the activity finishes.
                            v.setEnabled(false);
                            UserSession.getLoggedUser().sytanorMarketingConsent = true;
                            UserSession.saveInstance();
                            launchApp();
                        }
                    }
                }));
            }
        });

        final Button declineButton = (Button) findViewById(R.id.rodo_decline);
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment declineDialog = new Step3DeclineDialog();
                declineDialog.show(getSupportFragmentManager(), "Step3Dialog");
            }
        });

    }

    /**
     * Writes the counter as "stepNumber / numberOfSteps", for example "2 / 3". Callers increment
     * stepNumber before calling the next step.
     */
    private void updateStepNumber() {
        TextView stepView = (TextView) findViewById(R.id.rodo_step);
        stepView.setText(stepNumber + " / " + numberOfSteps);
    }

    /**
     * finish removes this screen from the back stack, so Back from WelcomeActivity does not return
     * to the consent steps.
     */
    private void launchApp() {
        Intent intent = new Intent(this, WelcomeActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * The decline dialog of step 2. A public static class, so that the fragment manager can
     * re-create it when the screen is re-created, as on a rotation.
     */
    public static class Step2DeclineDialog extends DialogFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The host activity is read when the view is built, and the buttons below call back
            // into it.
            final WelcomeRODOActivity activity = (WelcomeRODOActivity) getActivity();
            View dialog = inflater.inflate(R.layout.dialog_rodo_yesno, container, false);
            ((TextView) dialog.findViewById(R.id.dialog_title)).setText(R.string.rodo_step2_dialog_title);
            ((TextView) dialog.findViewById(R.id.dialog_text)).setText(R.string.rodo_step2_dialog_text);
            // Cancel only closes the dialog and leaves step 2 on screen.
            dialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                }
            });
            dialog.findViewById(R.id.dialog_yes).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Declining the regulations ends the login session, and the app then opens
                    // without a logged-in user.
                    UserSession.dropSession();
                    dismiss();
                    activity.launchApp();
                }
            });

            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            // Removes the dialog's title bar, so only the inflated layout with its own title view
            // is shown.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            return dialog;
        }
    }

    /**
     * The decline dialog of step 3, a public static class for the same reason as step 2's.
     */
    public static class Step3DeclineDialog extends DialogFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The host activity is read for its API connection, its mock flag and launchApp.
            final WelcomeRODOActivity activity = (WelcomeRODOActivity) getActivity();
            View dialog = inflater.inflate(R.layout.dialog_rodo_yesno, container, false);
            ((TextView) dialog.findViewById(R.id.dialog_title)).setText(R.string.rodo_step3_dialog_title);
            ((TextView) dialog.findViewById(R.id.dialog_text)).setText(R.string.rodo_step3_dialog_text);
            // Cancel leaves step 3 open, so the user can still agree.
            dialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                }
            });

            dialog.findViewById(R.id.dialog_yes).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Mock mode skips the server and launches the app right away.
                    if (activity.mock) {
                        dismiss();
                        activity.launchApp();
                    } else {
                        // Sends a marketing consent of false through the activity's connection.
                        // The dialog stays open on failure, so "yes" can be pressed again.
                        activity.getApiServiceConnection().sendMethodsPost(new SetSytanorMarketingConsent(false, new ApiMethodCallback(activity) {
                            @Override
                            public void onMethodReturn(ApiMethodCall<?> method) {
                                if (!method.isSuccess()) {
                                    Toast.makeText(activity, R.string.rodo_error_server_problem_try_again_later, Toast.LENGTH_LONG).show();
                                } else {
                                    // Stores the refusal in the saved session before closing the
                                    // dialog and launching the app.
                                    UserSession.getLoggedUser().sytanorMarketingConsent = false;
                                    UserSession.saveInstance();
                                    dismiss();
                                    activity.launchApp();
                                }
                            }
                        }));
                    }
                }
            });

            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            // The title bar is removed for the same reason as in the step 2 dialog.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            return dialog;
        }
    }

}
