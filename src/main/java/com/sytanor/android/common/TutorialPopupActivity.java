/*
 * Shows one-time tutorial overlays. displayTutorial posts a delayed start of this activity for a
 * TutorialType when shouldDisplayTutorial allows it and that type is not already pending. The
 * static tutorialsRunned set records pending types, and clearRunTutorialTask cancels them through
 * the Handler that displayTutorial returns. The activity reads its type from the intent action,
 * stores a preference flag so the tutorial is not offered again, inflates the matching layout, and
 * closes on a tap anywhere on the container.
 */
package com.sytanor.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;

import com.sytanor.android.Sytanor;
import com.sytanor.android.R;

import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("ConstantConditions")
public class TutorialPopupActivity extends Activity {

    /**
     * Types whose display has been posted but not yet shown; changed by the synchronized static
     * methods and cleared in onCreate.
     */
    private static Set<TutorialType> tutorialsRunned = new HashSet<>(4);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int currentOrientation = getResources().getConfiguration().orientation;
        // Locks the orientation to the one present at start, so rotating the device does not turn
        // the popup.
        setRequestedOrientation(currentOrientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Intent intent = getIntent();
        // valueOf throws if the action is null or not a TutorialType name; displayTutorial sets it
        // from name().
        TutorialType action = TutorialType.valueOf(intent.getAction());
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Writing the flag on creation marks the tutorial as seen even if the user leaves at once.
        // shouldDisplayTutorial only checks that the key exists.
        sharedPrefs.edit().putBoolean(action.paramName, true).apply();

        switch (action) {
            case MAIN:
                setContentView(R.layout.tutorial_main_popup);
                break;
            case CINEMA_HOME:
                setContentView(R.layout.tutorial_cinema_home_popup);
                break;
            case FILM:
                setContentView(R.layout.tutorial_film_popup);
                break;
            case PERSON:
                setContentView(R.layout.tutorial_person_popup);
                break;
            case CINEMA:
                setContentView(R.layout.tutorial_cinema_popup);
                break;
        }
        // Each tutorial layout needs a view with id container, otherwise findViewById returns null
        // and setting the listener throws.
        View view = findViewById(R.id.container);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Once a popup opens, every pending type is forgotten, not only this one.
        tutorialsRunned.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Do not change animation
        overridePendingTransition(0, 0);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Do not change animation
        overridePendingTransition(0, 0);
    }

    public static boolean shouldDisplayTutorial(TutorialType action, Context context) {

        boolean shouldDisplay = false;
        // Reads the system configuration rather than an activity's; on a phone in landscape no
        // tutorial is offered.
        boolean isLandscape = Resources.getSystem().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (Sytanor.isTablet() || !isLandscape) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            shouldDisplay = !sharedPrefs.contains(action.paramName);
        }
        return shouldDisplay;
    }

    /**
     * Sprawdza, czy wyswietlenie tutoriala danego typu zostalo juz zaplanowane.
     */
    public static synchronized boolean isTutorialRunned(TutorialType type) {
        return tutorialsRunned.contains(type);
    }

    /**
     * Planuje wyswietlenie tutoriala z opoznieniem. Zwraca Handler, przez ktory mozna anulowac
     * zaplanowane wyswietlenie.
     */
    public static synchronized Handler displayTutorial(final Activity context, final TutorialType action, Handler tutorialHandler) {
        // Adding the type before posting means repeated calls within the 1.5 s delay post nothing
        // more.
        if (shouldDisplayTutorial(action, context) && !isTutorialRunned(action)) {
        	tutorialsRunned.add(action);
            // A new Handler binds to the calling thread's Looper; callers keep the returned one so
            // clearRunTutorialTask can cancel it.
            if (tutorialHandler == null)
            	tutorialHandler = new Handler();
            tutorialHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If the caller is finishing when the delay ends, nothing starts and the type
                    // stays in tutorialsRunned until cleared.
                    if (!context.isFinishing()) {
                        Intent intent = new Intent(context, TutorialPopupActivity.class);
                        intent.setAction(action.name());
                        context.startActivity(intent);
                    }
                }
            }, 1500);
        }
        return tutorialHandler;
    }

	public static synchronized void clearRunTutorialTask(TutorialType action, Handler tutorialHandler) {
    	if (tutorialHandler != null && isTutorialRunned(action))	{
    		// This removes every pending callback on the handler, not only this type's. The type
    		// is removed from tutorialsRunned so it can be posted again.
    		tutorialHandler.removeCallbacksAndMessages(null);
    		tutorialsRunned.remove(action);
    	}
    }

    /**
     * paramName is the shared-preferences key that marks the tutorial as seen.
     */
    public enum TutorialType {
        MAIN("mainTutorial"),
        CINEMA_HOME("cinemaHomeTutorial"),
        FILM("filmTutorial"),
        PERSON("personTutorial"),
        CINEMA("cinemaTutorial");
        private TutorialType(String paramName) {
            this.paramName = paramName;
        }

        public String paramName;
    }
}
