/*
 * Binds this settings screen's checkboxes to three stores. Device-local preferences hold the
 * location source, the gallery modes and the anonymous ad consent. Server-side user properties
 * hold the notification toggles and are mirrored in the local Configuration table. The logged
 * user's session holds the personalized-advertising consent. onResume calls display, which wires
 * the local checkboxes and then either starts loadHelper (logged in) or greys out the notification
 * section. displayLoggedUserSettings runs on a loader update or on login. Listeners are detached
 * before programmatic setChecked calls so that restoring state sends no requests and rewrites
 * nothing.
 */
package com.sytanor.android.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Toast;

import com.sytanor.android.Sytanor;
import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.activity.ApiLoadHelperWithMessage;
import com.sytanor.android.api.methods.get.GetUserProperties;
import com.sytanor.android.api.methods.post.SetPersonalizedAdvertising;
import com.sytanor.android.api.methods.post.SetUserProperty;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.db.Configuration;
import com.sytanor.android.data.flat.UserData;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.userlocation.UserLocationManager;
import com.sytanor.android.util.ActivityUtil;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class SettingsNotificationsActivity extends SytanorCommonMenuActivity {
	/**
	 * Property keys used both for the SetUserProperty post and for the confKey lookup of local
	 * Configuration rows; a stored value of "1" means enabled.
	 */
	private static final String C2DM_WALL_COMMENTS = "c2dm.wall.comments";
	private static final String C2DM_WALL_LIKES = "c2dm.wall.likes";
	private static final String C2DM_FRIENDS = "c2dm.friends";
	
	private CheckBox locationGps;
	private CheckBox locationManual;
	private CheckBox useGalleryTaste;
	private CheckBox useGalleryHome;
	private CheckBox notifyComments;
	private CheckBox notifyLikes;
	private CheckBox notifyFriends;
	/**
	 * Default shared preferences of the application object, read in display and written by the
	 * local checkbox listeners with a synchronous commit.
	 */
	private SharedPreferences settings;
	private CheckBox consentsProfiling;
	
	/**
	 * Loads user properties behind a loading message; each updated method refreshes the
	 * logged-user section from the stored rows.
	 */
	final ApiLoadHelperWithMessage loadHelper = new ApiLoadHelperWithMessage() {
		@Override
		public void onMethodUpdated(ApiMethodCall<?> method) {
			displayLoggedUserSettings();
		}
		
		@Override
		protected ApiMethodCall<?>[] prepareMethods() {
			return new ApiMethodCall[]{
				new GetUserProperties()
			};
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = PreferenceManager.getDefaultSharedPreferences(Sytanor.getApp());
		initUI();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		display();
	}
	
	protected void display() {
		// Defaults to true, so GPS is used until turned off; a change is also passed to
		// UserLocationManager so it takes effect right away.
		locationGps.setChecked(settings.getBoolean("location.use.gps", true));
		locationGps.setOnCheckedChangeListener(new OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = settings.edit();
	    		editor.putBoolean("location.use.gps", isChecked);
	    		editor.commit();
	    		UserLocationManager.getInstance().setUseGPS(isChecked);
			}
		});
		
		locationManual.setChecked(settings.getBoolean("location.use.manual", false));
		locationManual.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = settings.edit();
	    		editor.putBoolean("location.use.manual", isChecked);
	    		editor.commit();
	    		UserLocationManager.getInstance().setUseManualOnly(isChecked);
			}
		});
		
		useGalleryTaste.setChecked(settings.getBoolean("display.use.coverflow", false));
		useGalleryTaste.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = settings.edit();
	    		editor.putBoolean("display.use.coverflow", isChecked);
	    		editor.commit();
			}
		});
		
		// The home gallery choice is an int: 2 checks the box, any other value (default 1) leaves
		// it unchecked, and toggling writes 2 or 1 back.
		final int activeView = settings.getInt("com.sytanor.android.selected.coverflow", 1);
		useGalleryHome.setChecked(activeView == 2);
		useGalleryHome.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("com.sytanor.android.selected.coverflow", isChecked ? 2 : 1);
	    		editor.commit();
			}
		});
		

		// Logged users get notification state through loadHelper; anonymous users get a locally
		// stored ad consent and a notification section that only redirects.
		if(UserSession.isLoggedIn()) {
			loadHelper.start(this, getString(R.string.dialog_loading_properties));
		}
		else {
			consentsProfiling.setChecked(settings.getBoolean("rodo.anonymous.personalizedAds", false));
			consentsProfiling.setOnCheckedChangeListener(new OnCheckedChangeListener() {				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					settings.edit().putBoolean("rodo.anonymous.personalizedAds", isChecked).commit();					
				}
			});

			disableLoggedUserSettings();
		}
	}
	
	@Override
	protected void onUserLogin() {
		super.onUserLogin();
		
		displayLoggedUserSettings();
	}
	
	@Override
	protected void onUserLogout() {
		super.onUserLogout();
		
		// Detach the logged-user consent listener first, otherwise setting the anonymous value in
		// display would post a SetPersonalizedAdvertising request.
		consentsProfiling.setOnCheckedChangeListener(null);
		display();
	}
	
	/** Wyłącza sekcję dla użytkowników zalogowanych */
	protected void disableLoggedUserSettings() {
		// Listeners are removed before unchecking so these resets do not fire the redirect
		// listener installed below.
		notifyComments.setOnCheckedChangeListener(null);
		notifyLikes.setOnCheckedChangeListener(null);
		notifyFriends.setOnCheckedChangeListener(null);
		notifyComments.setChecked(false);
		notifyLikes.setChecked(false);
		notifyFriends.setChecked(false);

		OnCheckedChangeListener disabledListener = new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Undo the tap and open the logged-user settings; CompoundButton does not
				// re-notify a listener from inside its own callback, so this revert does not
				// recurse.
				buttonView.setChecked(!isChecked);
				ActivityUtil.openSettingsActivityForLoggedUser(SettingsNotificationsActivity.this);
			}
		};
		notifyComments.setOnCheckedChangeListener(disabledListener);
		notifyLikes.setOnCheckedChangeListener(disabledListener);
		notifyFriends.setOnCheckedChangeListener(disabledListener);
		
		notifyComments.setTextAppearance(this, R.style.FwText_Gray);
		notifyLikes.setTextAppearance(this, R.style.FwText_Gray);
		notifyFriends.setTextAppearance(this, R.style.FwText_Gray);
	}
	
	/** Włącza sekcję dla użytkowników zalogowanych */
	protected void displayLoggedUserSettings() {
		// Detach first so restoring state from the database does not call saveConfiguration and
		// post the same values back.
		notifyComments.setOnCheckedChangeListener(null);
		notifyLikes.setOnCheckedChangeListener(null);
		notifyFriends.setOnCheckedChangeListener(null);
		try {
			final FwOrmLiteHelper helper = Sytanor.getOrmLiteHelper();
			final Dao<Configuration, Long> confDao = helper.getDao(Configuration.class);
			// Rows named "userProperties" hold the notification flags; only a value of exactly "1"
			// checks a box, and any other value leaves that box as it already is.
			final List<Configuration> list = confDao.queryForEq("confName", "userProperties");
			if(list != null) {
				for(Configuration conf : list) {
					if(conf.key.equals(C2DM_WALL_COMMENTS) && conf.value.equals("1")) {
						notifyComments.setChecked(true);
					}
					if(conf.key.equals(C2DM_WALL_LIKES) && conf.value.equals("1")) {
						notifyLikes.setChecked(true);
					}
					if(conf.key.equals(C2DM_FRIENDS) && conf.value.equals("1")) {
						notifyFriends.setChecked(true);
					}
				}
			}
		} 
		catch(SQLException e) { throw new RuntimeException(e); }

		notifyComments.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				saveConfiguration(C2DM_WALL_COMMENTS, isChecked);
			}
		});
		notifyLikes.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				saveConfiguration(C2DM_WALL_LIKES, isChecked);
			}
		});
		notifyFriends.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				saveConfiguration(C2DM_FRIENDS, isChecked);
			}
		});

		// Zgody

		UserData user = UserSession.getLoggedUser();
		// Without a known consent value the screen closes instead of showing the consent checkbox.
		if(user.personalizedAdvertising == null) {
			// Brak informacji o zgodach - zamknij ekran
			finish();
		}
		else {
			consentsProfiling.setChecked(user.personalizedAdvertising);
			consentsProfiling.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				// Set after a failed request reverts the checkbox. That revert fires this listener
				// again and posts the reverted value, and this flag makes the reply to that second
				// post be ignored, so no second toast or session write follows.
				boolean skipEvent = false;

				@Override
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
					// The checkbox stays disabled until the server replies, whether or not the
					// call succeeded.
					buttonView.setEnabled(false);

					getApiServiceConnection().sendMethodsPost(new SetPersonalizedAdvertising(isChecked, new ApiMethodCallback(SettingsNotificationsActivity.this) {
						@Override
						public void onMethodReturn(ApiMethodCall<?> method) {
							buttonView.setEnabled(true);
							if(skipEvent) {
								skipEvent = false;
							}
							else if(!method.isSuccess()) {
								Toast.makeText(SettingsNotificationsActivity.this, R.string.rodo_error_server_problem_try_again_later, Toast.LENGTH_LONG).show();
								consentsProfiling.setChecked(!isChecked);
								skipEvent = true;
							}
							else {
								// Only a confirmed change updates the session's copy of the
								// consent and persists the session.
								UserSession.getLoggedUser().personalizedAdvertising = isChecked;
								UserSession.saveInstance();
							}
						}
					}));
				}
			});

			notifyComments.setTextAppearance(this, R.style.FwText_Dark);
			notifyLikes.setTextAppearance(this, R.style.FwText_Dark);
			notifyFriends.setTextAppearance(this, R.style.FwText_Dark);
			consentsProfiling.setTextAppearance(this, R.style.FwText_Dark);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Stops the user-properties load that display may have started.
		loadHelper.stop();
		super.onDestroy();
	}
	
	/**
	 * Posts "1" or "0" for the key; the local Configuration row changes only after the server
	 * reports success, so a failed call leaves the mirror read by displayLoggedUserSettings as it
	 * was.
	 */
	private void saveConfiguration(final String key, final boolean value) {
		getApiServiceConnection().sendMethodsPost(new SetUserProperty(key, value ? "1" : "0", new ApiMethodCallback(SettingsNotificationsActivity.this) {
			@Override
			public void onMethodReturn(ApiMethodCall<?> method) {
				boolean success = method.isSuccess();
				try {
					if(success) {
						final FwOrmLiteHelper helper = Sytanor.getOrmLiteHelper();
						final Dao<Configuration, Long> confDao = helper.getDao(Configuration.class);
						Configuration cfg = confDao.queryForFirst(
								confDao.queryBuilder()
								.where().eq("confName", "userProperties").and().eq("confKey", key)
								.prepare());
						// The first save of a key creates its row, later saves overwrite the
						// value, and createOrUpdate inserts or updates to match.
						if(cfg == null) {
							cfg = new Configuration("userProperties", key, value ? "1" : "0");
						}
						else {
							cfg.value = value ? "1" : "0";
						}
						confDao.createOrUpdate(cfg);
					}
				} catch(SQLException e) {
					throw new RuntimeException(e);
				}
			}
		}));
	}
	
	/**
	 * Must run before display, since every listener setup there dereferences these fields.
	 */
	private void initUI() {
		setContentView(R.layout.settings_notifications_activity);
		setBarTitle(R.string.profile_settings);

		locationGps = (CheckBox) findViewById(R.id.locationGps);
		locationManual = (CheckBox) findViewById(R.id.locationManual);
		useGalleryTaste = (CheckBox) findViewById(R.id.displayUseGallery);
		useGalleryHome = (CheckBox) findViewById(R.id.displayUseGalleryHome);
		notifyComments = (CheckBox) findViewById(R.id.notifyComments);
		notifyFriends = (CheckBox) findViewById(R.id.notifyFriends);
		notifyComments = (CheckBox) findViewById(R.id.notifyComments);
		notifyLikes = (CheckBox) findViewById(R.id.notifyLikes);
		consentsProfiling = (CheckBox) findViewById(R.id.consentsProfiling);
	}
}
