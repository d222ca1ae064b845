package com.sytanor.android.trailers;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.sytanor.android.Sytanor;
import com.sytanor.android.R;
import com.sytanor.android.ads.Commercial;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.methods.post.SetUserBirthdate;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.data.flat.UserSession;

import java.util.Calendar;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Locale;

@SuppressLint("InlinedApi")
public class VideoPlayerActivity extends SytanorCommonMenuActivity implements VideoView.VideoViewListener {

    public static final String EXTRA_PARAM_COMMERCIAL = "commercial";
    public static final String EXTRA_PARAM_VIDEO_HQ_URL = "videoHQUrl";
    public static final String EXTRA_PARAM_VIDEO_CAN_HD = "canHD";
    public static final String EXTRA_PARAM_VIDEO_URL = "videoUrl";
    public static final String EXTRA_PARAM_VIDEO_TITLE = "videoTitle";
    public static final String EXTRA_PARAM_AGE_RESTRICTION = "ageRestriction";
    public static final String EXTRA_PARAM_QUALITY_SWITCH = "qualitySwitch";

    private static final int UPDATE_UI = 1;
    private static final int HIDE_VIDEO_CONTROLLER = 2;
    private static final int FAST_SEEK = 3;

    private static final String BUNDLE_KEY_COMMERCIAL = "commercial";
	private static final String BUNDLE_KEY_POSITION = "position";
	private static final String BUNDLE_KEY_AUTOPLAY = "videoAutoplayOnResume";
	private static final String BUNDLE_KEY_CURRENT_VIDEO = "currentVideo";
	private static final String BUNDLE_KEY_QUALITY_SWITCH = "qualitySwitch";

    private static final String PREFS_AGE_CONFIRMATION = "confirmations.age";

    private final StringBuilder timeFormatBuilder = new StringBuilder();

    private final Formatter timeFormatter = new Formatter(timeFormatBuilder, Locale.getDefault());

    private final int showLogoTimeMillis = 1600;  //how long to display Sytanor logo before starting video playback
    private final int fastSeekEventDelay = 1000;

    private ViewGroup root;
    private VideoView videoView;
    private ImageView videoPlayerLogo;
    private View videoControllerPanel;

	private ToggleButton videoQualityToggle;

    private SeekBar seekBar;
    private TextView videoDurationText;
    private TextView videoPositionText;
    private TextView videoTitleText;

    private ImageView ageRestrictionBadge;

    private int bufferPercentage;

    private ImageButton playOrPauseButton;
    private ImageButton fastFwdButton;
    private ImageButton rewindButton;
    private TextView fastSeekMultiplierText;

    private ProgressBar videoPlayerPreloader;

    private Button skipCommercialButton;
    private Button gotoCommercialButton;
    private View verticalSkipCommercialSeparator;
    private View videoControlButtonPanel;
    private String commercialDestinationUrl;

    private int commercialLengthInSecs;
    private int commercialSkipTimeSecs;
    private boolean commercialSkippable;

	private int fastSeekMultiplier;
	private long fastSeekMultiplierChangedAt;
	private int fastSeekLastVideoPosition;
	private boolean resumeAfterManualSeek;
	private boolean manualSeek;

	private long lastControllerActionMillis;
	private int videoResumePosition;
    private MediaPlayerState playerState;
    private boolean videoAutoplayOnResume;
	private boolean playingCommercial;
	private boolean showLogoOnResume;
	private String videoUrl;
	private String videoHQUrl;
	private String currentVideo;
	private boolean gotoCommercialClicked;

	private Boolean qualitySwitch = null;

    private boolean ageVerified = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        disableSlidingMenu();
        if(ageVerified == false) {
            // ageCheck either goes straight to verifyAgeAndPlay or shows the consent screen. The
            // player is built only through verifyAgeAndPlay.
            ageCheck(savedInstanceState);
        }
        else {
            initPlayer(savedInstanceState);
        	initUI();
        }
    }

	private void initPlayer(Bundle savedInstanceState) {
		videoUrl = (String) getIntent().getExtras().getSerializable(EXTRA_PARAM_VIDEO_URL);
		videoHQUrl = (String) getIntent().getExtras().getSerializable(EXTRA_PARAM_VIDEO_HQ_URL);
		// After recreation the player resumes the saved video at the saved position, without the
		// logo.
		if(savedInstanceState != null) {
        	videoAutoplayOnResume = savedInstanceState.getBoolean(BUNDLE_KEY_AUTOPLAY);
        	videoResumePosition = savedInstanceState.getInt(BUNDLE_KEY_POSITION);
        	showLogoOnResume = false;
			playingCommercial = savedInstanceState.getBoolean(BUNDLE_KEY_COMMERCIAL);
			currentVideo = savedInstanceState.getString(BUNDLE_KEY_CURRENT_VIDEO);
			// containsKey keeps the three-way state. getBoolean alone would turn a missing value
			// into false and make the toggle appear.
			qualitySwitch = savedInstanceState.containsKey(BUNDLE_KEY_QUALITY_SWITCH) ?
					savedInstanceState.getBoolean(BUNDLE_KEY_QUALITY_SWITCH) : null;
        }
        else {
            if (getIntent().getExtras().containsKey(EXTRA_PARAM_QUALITY_SWITCH)) {
                qualitySwitch = getIntent().getExtras().getBoolean(EXTRA_PARAM_QUALITY_SWITCH);
            }

        	videoAutoplayOnResume = true;
        	gotoCommercialClicked = false;

        	// -1 means no saved position yet.
        	videoResumePosition = -1;
        	showLogoOnResume = true;

        	Commercial commercial = getCommercial();
        	if(commercial != null) {
                playingCommercial = true;
                // The commercial is skippable only when it is flagged skippable and also gives a
                // skip time. Otherwise commercialSkippable keeps its previous value.
                if(commercial.isSkippable() && commercial.getSkipSeconds() != null) {
                    commercialSkipTimeSecs = commercial.getSkipSeconds();
                    commercialSkippable = true;
                }
                // A destination URL is kept only when the commercial has a redirect URL. When it is
                // null, initUI hides the "go to ad" button.
                if(commercial.hasRedirectUrl()) {
                    commercialDestinationUrl = commercial.getRedirectUrl();
                }
                else {
                    commercialDestinationUrl = null;
                }
                currentVideo = commercial.getAdMovieUrl();
            }
            else {
            	playingCommercial = false;
            	currentVideo = getVideoUrl();
            }
        }
	}

    private void ageCheck(Bundle savedInstanceState) {
        int minAge = getIntent().getExtras().getInt(EXTRA_PARAM_AGE_RESTRICTION);

        boolean allowProceed = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Sytanor.getApp());
        // For a logged-in user with a known birthday, playback is allowed once birthday plus
        // minAge years is in the past. Otherwise the consent screen is shown without a way to
        // proceed.
        if(UserSession.isLoggedIn() && UserSession.getLoggedUser().birthday != null) {
            Calendar whenAllowed = Calendar.getInstance();
            whenAllowed.setTime(UserSession.getLoggedUser().birthday);
            whenAllowed.add(Calendar.YEAR, minAge);
            if(whenAllowed.before(Calendar.getInstance())) {
                verifyAgeAndPlay(savedInstanceState);
                return;
            }
            allowProceed = false;
        }
        else {
            // Without a known birthday, only ratings of 18 or more need confirmation. One stored
            // "yes" in the default preferences covers every later video.
            if(minAge >= 18) {
                if(prefs.getBoolean(PREFS_AGE_CONFIRMATION, false)) {
                    verifyAgeAndPlay(savedInstanceState);
                    return;
                }
            }
            else {
                verifyAgeAndPlay(savedInstanceState);
                return;
            }
        }

        showAgeConsentScreen(savedInstanceState, allowProceed);
    }

    private void showAgeConsentScreen(final Bundle savedInstanceState, boolean allowProceed) {
        root = (ViewGroup) getLayoutInflater().inflate(R.layout.video_age_confirmation, null);
        setContentView(root);
        // The consent screen is portrait. verifyAgeAndPlay switches to landscape for the player.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        final boolean birthdateUnknown = UserSession.isLoggedIn() && UserSession.getLoggedUser().birthday == null;

        TextView ageWarningLabel = (TextView) findViewById(R.id.ageWarningLabel);

        final int minAge = getIntent().getExtras().getInt(EXTRA_PARAM_AGE_RESTRICTION);
        ageWarningLabel.setText(getString(R.string.video_age_warning, minAge));

        setAgeRestrictionImage(minAge);

        Button under18Button = (Button) findViewById(R.id.ageNoButton);
        under18Button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final Button over18Button = (Button) findViewById(R.id.ageYesButton);
        // A logged-in user with no birthday and a rating of exactly 18 is asked to set a birthdate
        // instead of confirming. Ratings above 18 fall through to the plain confirmation.
        if(minAge == 18 && birthdateUnknown) {
            over18Button.setVisibility(View.VISIBLE);
            over18Button.setText(R.string.video_age_button_set);
            over18Button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A plain dialog: the platform refuses to add an anonymous DialogFragment.
                    DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
                            // monthOfYear is zero-based, in the same convention GregorianCalendar
                            // expects.
                            Calendar c = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                            getApiServiceConnection().sendMethodsPost(new SetUserBirthdate(c.getTime(), new ApiMethodCallback(VideoPlayerActivity.this) {
                                @Override
                                public void onMethodReturn(ApiMethodCall<?> method) {
                                    if(method.isSuccess()) {
                                        // Playback is allowed on the birthdate plus minAge years.
                                        // If that day is still in the future, the yes button is
                                        // hidden and only "no" is left, which closes the screen.
                                        Calendar whenAllowed = new GregorianCalendar(year+minAge, monthOfYear, dayOfMonth);
                                        if(whenAllowed.getTimeInMillis() > System.currentTimeMillis()) {
                                            over18Button.setVisibility(View.INVISIBLE);
                                        }
                                        else {
                                            verifyAgeAndPlay(savedInstanceState);
                                        }
                                    }
                                    else {
                                        Toast.makeText(VideoPlayerActivity.this, R.string.dialog_error, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }));
                        }
                    };
                    // The dialog opens on today's date.
                    final Calendar c = Calendar.getInstance();
                    new DatePickerDialog(VideoPlayerActivity.this, listener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
                }
            });
        }
        else if(allowProceed) {
            under18Button.setText(R.string.video_age_button_no);

            over18Button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Sytanor.getApp());
                    // commit() writes the confirmation synchronously, before playback starts.
                    prefs.edit().putBoolean(PREFS_AGE_CONFIRMATION, true).commit();
                    verifyAgeAndPlay(savedInstanceState);
                }
            });
            // Only when proceeding is allowed do the question, the yes button and the storage note
            // become visible.
            setVisibleById(R.id.ageQuestionLabel, true);
            setVisibleById(R.id.ageYesButton, true);
            setVisibleById(R.id.ageStoreLabel, true);
        }
    }

    private void setAgeRestrictionImage(int minAge) {
        ImageView ageRestrictionImage = (ImageView) findViewById(R.id.ageRestrictionImage);
        // Large image: under 16 shows 12, 16 and 17 show 16, 18 and over show 18.
        if(minAge<16) {
            ageRestrictionImage.setImageResource(R.drawable.ar_12_big);
        }
        else if(minAge<18) {
            ageRestrictionImage.setImageResource(R.drawable.ar_16_big);
        }
        else {
            ageRestrictionImage.setImageResource(R.drawable.ar_18_big);
        }
    }

    private void verifyAgeAndPlay(Bundle savedInstanceState) {
        ageVerified = true;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        initPlayer(savedInstanceState);
        initUI();
        autoplayIfRequired();
    }

    private String getVideoUrl() {
        // A null switch means there is no quality choice, and the standard URL is used. true
        // selects the HQ URL.
        return qualitySwitch != null ? (qualitySwitch ? videoHQUrl : videoUrl) : videoUrl;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected boolean shouldDisplayAds() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // videoView exists only after initUI, which runs only once age is verified.
        if(ageVerified == true && videoAutoplayOnResume) {
            videoView.playVideo();
        }
    }

	private void autoplayIfRequired() {

		handler.sendEmptyMessage(UPDATE_UI);
		// Paused state not caused by the ad link: load at the saved position without starting, and
		// show the controls.
		if(!videoAutoplayOnResume && !gotoCommercialClicked) {
			initVideoPlayback(false);
			showVideoControllerPanel();
		}
		else if(gotoCommercialClicked) {
			gotoCommercialClicked = false;
			skipCommercialAndStartVideo();
		}
		else if(showLogoOnResume && !playingCommercial) {
			showSytanorLogoAndDisplayVideo();
		}
		else {
			videoPlayerLogo.setVisibility(View.INVISIBLE);
			initVideoPlayback(true);
		}
	}
	
	private void showSytanorLogoAndDisplayVideo() {
		setVisible(videoView, false);
		setVisible(videoPlayerLogo, true);
		// After 1600 ms initVideoPlayback makes the video visible and hides the logo again.
		videoView.postDelayed(new Runnable() {
			public void run() {
				initVideoPlayback(true);
			}
		}, showLogoTimeMillis);
	}

    @Override
    protected void onPause() {
        super.onPause();
        if(ageVerified == true) {
            // This is read before pauseVideo, so the saved flag reflects playback before this
            // pause.
            videoAutoplayOnResume = videoView.isVideoAutoplaying();
            videoView.pauseVideo();
            videoResumePosition = videoView.getCurrentPosition();
            handler.removeMessages(UPDATE_UI);
            handler.removeMessages(FAST_SEEK);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(ageVerified == true) {
            videoView.release();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	outState.putInt(BUNDLE_KEY_POSITION, videoResumePosition);
    	outState.putBoolean(BUNDLE_KEY_AUTOPLAY, videoAutoplayOnResume);
    	outState.putBoolean(BUNDLE_KEY_COMMERCIAL, playingCommercial);
        // The value is stored only when non-null, matching the containsKey check used on restore.
        if (qualitySwitch != null) {
            outState.putBoolean(BUNDLE_KEY_QUALITY_SWITCH, qualitySwitch.booleanValue());
        }
    	outState.putString(BUNDLE_KEY_CURRENT_VIDEO, currentVideo);
        super.onSaveInstanceState(outState);
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	public int getStatusBarHeight() { 
	      int result = 0;
	      int resourceId = getResources().getIdentifier("actionbar_compat_height", "dimen", "android");
	      if (resourceId > 0) {
	          result = getResources().getDimensionPixelSize(resourceId);
	      } 
	      return result;
	}

    @SuppressLint("NewApi")
	private void initUI() {
    	root = (ViewGroup) getLayoutInflater().inflate(R.layout.video_player_activity, null);
		setContentView(root);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            root.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // A value of 0 means the system bars are shown again. The controller panel is
                    // toggled along with them.
                    if (visibility == 0)
                        toggleVideoControlPanel();
                }
            });
        }

        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if((motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                    toggleVideoControlPanel();
                }
                // All touches are consumed. Only ACTION_DOWN toggles the panel.
                return true;
            }
        });

        videoView = (VideoView) findViewById(R.id.videoView);
        videoPlayerLogo = (ImageView) findViewById(R.id.videoPlayerLogo);

        LayoutInflater inflater = getLayoutInflater();
        videoControllerPanel = inflater.inflate(R.layout.video_controller, null);
        root.addView(videoControllerPanel);

        hideNavigationBar();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            boolean has_permanent_menu_key = ViewConfiguration.get(this).hasPermanentMenuKey();
            // Without a hardware menu key the panel is raised by 50 dp to clear the on-screen
            // navigation bar, for example 100 px at density 2.0.
            if(!has_permanent_menu_key) {
                ViewGroup.LayoutParams old_params = videoControllerPanel.getLayoutParams();
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(old_params);

                videoControllerPanel.setLayoutParams(params);
                float density = getResources().getDisplayMetrics().density;
                int heightDp = 50;
                int bottom = (int)(density*heightDp);
                params.setMargins(0, 0, 0, bottom);
            }
        }
		if(qualitySwitch != null) {
			// There is one switch either way. HD devices get the HD-styled toggle, others the HQ
			// one.
			videoQualityToggle = canHD() ? (ToggleButton) findViewById(R.id.videoHDToggle) : (ToggleButton) findViewById(R.id.videoHQToggle);
			videoQualityToggle.setVisibility(View.VISIBLE);
			videoQualityToggle.setChecked(qualitySwitch);
			videoQualityToggle.setOnClickListener(new OnClickListener() {
				@Override
                public void onClick(View v) {
					videoResumePosition = videoView.getCurrentPosition();
					videoView.pause();
					// Switching quality reloads the other URL one second earlier, so 65400 resumes
					// at 64400. Positions under 1000 are kept as they are.
					if (videoResumePosition >= 1000)
						videoResumePosition = videoResumePosition - 1000;
					// qualitySwitch is non-null here, because this listener is only set when
					// qualitySwitch != null.
					qualitySwitch = !qualitySwitch;
					currentVideo = getVideoUrl();
					videoPlayerPreloader.setVisibility(View.VISIBLE);
					videoView.setVideo(Uri.parse(currentVideo));
					videoView.playVideo(videoResumePosition);
				}
			});
		}
		videoDurationText = (TextView) findViewById(R.id.videoDurationText);
    	videoPositionText = (TextView) findViewById(R.id.videoPositionText);
        playOrPauseButton = (ImageButton) findViewById(R.id.videoPlayOrPauseButton);
        rewindButton = (ImageButton) findViewById(R.id.videoRewindButton);
        fastFwdButton = (ImageButton) findViewById(R.id.videoFastFwdButton);
        fastSeekMultiplierText = (TextView) findViewById(R.id.fastSeekMultiplierText);
        videoTitleText = (TextView) findViewById(R.id.videoTitleText);
        videoPlayerPreloader = (ProgressBar) findViewById(R.id.videoPlayerPreloader);
        verticalSkipCommercialSeparator = findViewById(R.id.verticalSkipCommercialSeparator);
        skipCommercialButton = (Button) findViewById(R.id.skipCommercialButton);
        videoControlButtonPanel = findViewById(R.id.videoControlButtonPanel);
        gotoCommercialButton = (Button) findViewById(R.id.gotoAdButton);

        gotoCommercialButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openCommercialInBrowser();
			}
        });        

        if(commercialDestinationUrl == null) {
            setVisible(gotoCommercialButton, false);
        }
        else {
            setVisible(gotoCommercialButton, true);
        }

		if(canHD() && (videoQualityToggle != null && videoQualityToggle.isChecked())) {
			videoPlayerLogo.setImageDrawable(getResources().getDrawable(R.drawable.videoplayer_sytanor_hd_logo));
		}
        
        skipCommercialButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	skipCommercialAndStartVideo();
            }
        });
        fastFwdButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getAction() & MotionEvent.ACTION_MASK) {
		        	case MotionEvent.ACTION_DOWN:
		        		beginFastSeek(4);
		        		break;
		        	case MotionEvent.ACTION_UP:
		        		finishFastSeek();
		        		break;
				}
				return true;
			}
		});
        rewindButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getAction() & MotionEvent.ACTION_MASK) {
		        	case MotionEvent.ACTION_DOWN:
		        		beginFastSeek(-4);
		        		break;
		        	case MotionEvent.ACTION_UP:
		        		finishFastSeek();
		        		break;
				}
				return true;
			}
		});

        videoView.setListener(this);
        
        seekBar = (SeekBar) findViewById(R.id.videoSeekBar);
        seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release the player seeks once more to the final value. Playback resumes only
                // if it was playing when the drag began.
                int position = seekBar.getProgress();
                videoView.seekToPosition(position);
                manualSeek = false;
                if(resumeAfterManualSeek) {
                    videoView.playVideo();
                    resumeAfterManualSeek = false;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                manualSeek = true;
                if(playerState == MediaPlayerState.STARTED) {
                	resumeAfterManualSeek = true;
                	videoView.pauseVideo();
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateVideoPositionText(progress);
                // manualSeek separates drags from the programmatic setProgress in updateSeekBar.
                // Only drags seek, once per change.
                if(manualSeek) {
                    sustainVideoControllerPanelVisibility();
                    videoView.seekToPosition(progress);
                }
            }
        });
        // The header back controls are enabled only when no commercial was passed in.
        if(getCommercial() == null) {
            OnClickListener backListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            };
            View arrowBack = findViewById(R.id.arrowBack);
            View headBack = findViewById(R.id.headBack);
            arrowBack.setOnClickListener(backListener);
            headBack.setOnClickListener(backListener);
            arrowBack.setVisibility(View.VISIBLE);
            headBack.setVisibility(View.VISIBLE);
        }
        ageRestrictionBadge = (ImageView) findViewById(R.id.ageRestrictionBadge);
        int minAge = getIntent().getExtras().getInt(EXTRA_PARAM_AGE_RESTRICTION);
        // Small badge: 12 and over get an image. Under 12 the badge keeps its layout image.
        if(minAge > 17) {
            ageRestrictionBadge.setImageResource(R.drawable.ar_18);
        }
        else if(minAge > 15) {
            ageRestrictionBadge.setImageResource(R.drawable.ar_16);
        }
        else if(minAge > 11) {
            ageRestrictionBadge.setImageResource(R.drawable.ar_12);
        }
    }

    /**
     * Nakazuje przejście do odtwarzania normalnego video i tym samym odtworzenie go
     */
    protected void skipCommercialAndStartVideo() {
		if(playingCommercial) {
			setVisible(gotoCommercialButton, false);
			// The main video starts from its beginning, after the logo.
			videoResumePosition = 0;
			playingCommercial = false;
			currentVideo = getVideoUrl();
			showSytanorLogoAndDisplayVideo();
		}        
    }

    /**
     * Metoda otwierajaca strone zamawiajacego reklame oraz zawieszajaca video.
     */
    private void openCommercialInBrowser() {
		// autoplayIfRequired checks this flag and then starts the main video instead of the
		// commercial.
		gotoCommercialClicked = true;
		videoView.pause();
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(commercialDestinationUrl));
		startActivity(intent);
	}

	private void beginFastSeek(int multiplier) {
		fastSeekMultiplierChangedAt = System.currentTimeMillis();
		fastSeekLastVideoPosition = videoView.getCurrentPosition();
		sustainVideoControllerPanelVisibility();
		fastSeekMultiplier = multiplier;
		// The first tick runs at once and seeks immediately. Later ticks follow every
		// fastSeekEventDelay ms.
		handler.sendEmptyMessage(FAST_SEEK);
		fastSeekMultiplierText.setVisibility(View.VISIBLE);
	}
	
	private void finishFastSeek() {
		// Releasing the button stops the ticks. Playback continues from the last seek.
		handler.removeMessages(FAST_SEEK);
		fastSeekMultiplierText.setVisibility(View.GONE);
	}

    private void initVideoPlayback(boolean autoStart) {
        if(playingCommercial) {
            videoTitleText.setText("Reklama");
        }
        else {
            videoTitleText.setText(getVideoTitle());
        }

        videoView.setVideo(Uri.parse(currentVideo));
        videoView.setVisibility(View.VISIBLE);
        videoPlayerLogo.setVisibility(View.INVISIBLE);
        videoPlayerPreloader.setVisibility(View.VISIBLE);
        updateControllerUI();

        if(autoStart) {
            videoView.playVideo(videoResumePosition);
        }
        else {
        	videoView.seekToPosition(videoResumePosition);
        }

        setVisible(ageRestrictionBadge, true);
    }

    /**
     * During a commercial the seek bar, times and playback buttons are hidden. The skip button
     * stays hidden until updateCommercialUI shows it.
     */
    private void updateControllerUI() {
        setVisible(seekBar, !playingCommercial);
        setVisible(videoDurationText, !playingCommercial);
        setVisible(videoPositionText, !playingCommercial);
        setVisible(videoControlButtonPanel, !playingCommercial);

        setVisible(skipCommercialButton, false);
        setVisible(verticalSkipCommercialSeparator, false);
        setVisible(gotoCommercialButton, playingCommercial);
    }

    private void updateCommercialUI() {
    	int position = videoView.getCurrentPosition();
        if(position == -1) {
            position = videoResumePosition;
        }
        // The countdown is in whole seconds. With a 30 s commercial at 12 s, the title shows 18
        // seconds left. The skip button appears once the position reaches the skip time.
        position /= 1000;
        boolean showSkip = commercialSkippable && position >= commercialSkipTimeSecs;
        setVisible(skipCommercialButton, showSkip);
        setVisible(verticalSkipCommercialSeparator, showSkip);
        videoTitleText.setText("REKLAMA: Twoje wideo rozpocznie się za "+(commercialLengthInSecs-position)+" sekund");
    }

    /**
     * Ustalanie widocznosci widoku o podanym id
     * @param resourceID id widoku
     * @param visible czy widok ma byc widoczny
     */
    private void setVisibleById(int resourceID, boolean visible) {
    	View view = findViewById(resourceID);
    	
    	setVisible(view, visible);
    }
    
    /**
     * "Not visible" always means INVISIBLE, never GONE, so the view keeps its layout space. A GONE
     * view becomes INVISIBLE. Visibility is set only when it actually changes.
     */
    private static void setVisible(View view, boolean visible) {
    	if(visible && view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
        else if(!visible && view.getVisibility() != View.INVISIBLE) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    private void updateSeekBar() {
        int position = videoView.getCurrentPosition();
        // A reported position of -1 is replaced with the saved resume position.
        if(position == -1) {
            position = videoResumePosition;
        }

        seekBar.setProgress(position);
        updateVideoPositionText(position);
        // The buffered part is scaled to the seek bar's millisecond range. For example, max 120000
        // at 25% gives 30000.
        int secondaryVal = seekBar.getMax() * bufferPercentage / 100;
        seekBar.setSecondaryProgress(secondaryVal);
    }

    private void updatePlayOrPauseButton() {
        // The icon is left alone during a drag, because playback is only paused temporarily.
        if(!manualSeek) {
            if(playerState == MediaPlayerState.STARTED) {
                playOrPauseButton.setImageResource(R.drawable.videoplayer_pause);
            }
            else {
                playOrPauseButton.setImageResource(R.drawable.videoplayer_play_button);
            }
        }
    }

    private void toggleVideoControlPanel() {
        if(videoControllerPanel.getVisibility() != View.VISIBLE) {
            showVideoControllerPanel();
        }
        else {
            hideVideoControllerPanel();
        }
    }
    
    private void showVideoControllerPanel() {
    	// The fade-in and the HIDE_VIDEO_CONTROLLER loop start only on the hidden-to-visible
    	// change, so repeated calls never stack extra hide loops. The idle timer is refreshed
    	// either way.
    	if(videoControllerPanel.getVisibility() != View.VISIBLE) {
	        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
	        alphaAnimation.setDuration(300);
	        videoControllerPanel.startAnimation(alphaAnimation);
	        videoControllerPanel.setVisibility(View.VISIBLE);
	        handler.sendEmptyMessage(HIDE_VIDEO_CONTROLLER);
    	}
    	sustainVideoControllerPanelVisibility();
    }

    private void sustainVideoControllerPanelVisibility() {
        lastControllerActionMillis = System.currentTimeMillis();
    }

    private void hideVideoControllerPanel() {
        long idleMillis = System.currentTimeMillis() - lastControllerActionMillis;
        // A hide that arrives within 500 ms of the last controller action does not hide the panel.
        // It refreshes the idle timer instead.
        if(idleMillis >= 500) {
            handler.removeMessages(HIDE_VIDEO_CONTROLLER);
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            alphaAnimation.setDuration(500);
            videoControllerPanel.startAnimation(alphaAnimation);
            videoControllerPanel.setVisibility(View.INVISIBLE);
            lastControllerActionMillis = 0;
            hideNavigationBar();
        }
        else {
            sustainVideoControllerPanelVisibility();
        }
    }

    @SuppressLint("NewApi")
    private void hideNavigationBar() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            root.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
            );
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    private void updateVideoPositionText(int position) {
        videoPositionText.setText(stringForTime(position));
    }

    private Commercial getCommercial() {
        return (Commercial) getIntent().getExtras().getSerializable(EXTRA_PARAM_COMMERCIAL);
    }

    private String getVideoTitle() {
        String title = (String) getIntent().getExtras().getSerializable(EXTRA_PARAM_VIDEO_TITLE);
        if(title.length()>100) { //Tytuł filmu jest za długi i nie mieści się w linijce tytułu, dlatego go skracamy
            title = title.substring(0, 100)+"...";
        }
        return title;
    }
    
    public void clickPlayOrPause(View v) {
    	if(playerState == MediaPlayerState.STARTED) {
            videoView.pause();
        }
        else if(videoView.getVideo() != null) {
            videoView.playVideo();
        }
    }

    private String stringForTime( int timeMs ) {
        // Examples: 3725000 ms gives "1:02:05" and 65000 ms gives "01:05". Hours are omitted when
        // zero.
        int totalSeconds =  timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours   = totalSeconds / 3600;

        // The formatter appends to this shared builder. Clearing it first makes the result hold
        // only this time.
        timeFormatBuilder.setLength( 0 );
        return hours > 0 
        		? timeFormatter.format( "%d:%02d:%02d", hours, minutes, seconds ).toString() 
        		: timeFormatter.format( "%02d:%02d", minutes, seconds ).toString();
    }
    
    @Override
    public void onBufferingUpdate(int percent) {
        bufferPercentage = percent;
        updateSeekBar();
    }

    @Override
    public void onBufferingStart() {
        videoPlayerPreloader.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBufferingEnd() {
        videoPlayerPreloader.setVisibility(View.INVISIBLE);
    }
    
	@Override
	public void onStateChanged(MediaPlayerState state) {
		playerState = state;
		
		switch(state) {
			case PREPARED:
				int duration = videoView.getDuration();
				if(playingCommercial) {
					// Whole seconds only, so 30500 ms gives 30.
					commercialLengthInSecs = duration/1000;
				}
				// The seek bar works in milliseconds, the same unit as the player positions.
				seekBar.setMax(duration);
				videoDurationText.setText(stringForTime(duration));
				videoPlayerPreloader.setVisibility(View.INVISIBLE);
				break;
                case STARTED:
                    videoPlayerPreloader.setVisibility(View.INVISIBLE);
                    break;
                case ERROR:
                    finish();
                    Toast.makeText(this, "Wybrane video nie może być odtworzone. Sprawdź swoje połączenie sieciowe.", Toast.LENGTH_LONG).show();
                    break;
			default:
				break;
		}
		
		// When the commercial ends, the main video starts. When the main video ends, the activity
		// closes.
		if(state == MediaPlayerState.PLAYBACK_COMPLETED) {
			if(playingCommercial) {
				skipCommercialAndStartVideo();
			}
			else {
				finish();
			}
		}
		
		updatePlayOrPauseButton();
		updateSeekBar();
	}

    protected boolean canHD() {
        return getIntent().getBooleanExtra(EXTRA_PARAM_VIDEO_CAN_HD, false);
    }

	/**
	 * All three message loops (UI refresh, controller hiding and fast seek) run on this handler.
	 */
	private final Handler handler = new Handler() {
    	
    	@Override
        public void handleMessage(Message message) {
            long now = System.currentTimeMillis();
            
            switch(message.what) {
            	case UPDATE_UI:
            		if(playingCommercial) {
            			updateCommercialUI();
                    }
                    if(!manualSeek) {
                        updateSeekBar();
                    }
                    // UPDATE_UI reposts itself every second. onPause removes it, and
                    // autoplayIfRequired starts it again.
                    obtainAndPost(UPDATE_UI, 1000);
            		break;
            	case HIDE_VIDEO_CONTROLLER:
            		obtainAndPost(HIDE_VIDEO_CONTROLLER, 1000);
                	// This message reposts itself before checking, and hideVideoControllerPanel
                	// removes all pending copies. A successful hide therefore ends the loop.
                	// Swapping the two lines would keep the loop running after the panel is
                	// hidden. The panel hides after 3 s without a controller action.
                	if(lastControllerActionMillis + 3000 < now) {
                		hideVideoControllerPanel();
                    }
            		break;
            	case FAST_SEEK:
                	sustainVideoControllerPanelVisibility();
                	// While the button is held the multiplier doubles every 2 s until its
                	// magnitude reaches 16, keeping its sign, so rewind goes -4, -8, -16. The
                	// check runs before the doubling, so 16 is the largest value.
                	if(now-fastSeekMultiplierChangedAt>2000 && Math.abs(fastSeekMultiplier)<16) {
                		fastSeekMultiplierChangedAt = now;
                		fastSeekMultiplier *= 2;
                	}
                    // Each tick moves playback by the multiplier times the 1000 ms tick delay. At
                    // x4 that is 4000 ms per tick; at x16 it is 16000 ms.
                    int fastSeekTimeShift = fastSeekMultiplier * fastSeekEventDelay;

                	// The target builds on the position captured in beginFastSeek, not on the
                	// player's current position. Each tick adds the shift to the last target.
                	fastSeekLastVideoPosition = fastSeekLastVideoPosition + fastSeekTimeShift;
                	videoView.seekToPosition(fastSeekLastVideoPosition);
                	fastSeekMultiplierText.setText("X " + Math.abs(fastSeekMultiplier));
                	obtainAndPost(FAST_SEEK, fastSeekEventDelay);
            		break;
            }
        }
    	
    	private void obtainAndPost(int what, int delay) {
    		Message msg = obtainMessage(what);
    		sendMessageDelayed(msg, delay);
    	}
    };
}
