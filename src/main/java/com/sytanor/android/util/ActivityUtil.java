/*
 * Builds the app's navigation intents: each static method creates an Intent for one screen, fills
 * extras under shared key strings, and starts it from the given Context, Activity or Fragment,
 * sometimes for a result under one of the REQUEST_CODE constants. Screens that need an account
 * first check UserSession; if nobody is logged in, the intent is parked with its source in one
 * static slot and the login screen opens instead. openPendingIntent later replays that parked
 * intent from the saved source. A result request is used when the intent carries
 * EXTRA_RESULT_REQUEST_CODE. A few methods leave the app for the dialer, an e-mail chooser, system
 * app settings or a map viewer.
 */
package com.sytanor.android.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.widget.Toast;

import com.sytanor.android.HomeActivity;
import com.sytanor.android.R;
import com.sytanor.android.cinema.CinemaHomeActivity;
import com.sytanor.android.cinema.CinemaListActivity;
import com.sytanor.android.cinema.CityListActivity;
import com.sytanor.android.cinema.FilmDescriptionActivity;
import com.sytanor.android.cinema.FilmGalleryActivity;
import com.sytanor.android.cinema.FilmPageActivity;
import com.sytanor.android.cinema.FilmReviewActivity;
import com.sytanor.android.cinema.FilmRoleInfoActivity;
import com.sytanor.android.cinema.FilmRolesActivity;
import com.sytanor.android.cinema.FilmVotingActivity;
import com.sytanor.android.cinema.PersonBiographyActivity;
import com.sytanor.android.cinema.PersonGalleryActivity;
import com.sytanor.android.cinema.PersonPageActivity;
import com.sytanor.android.cinema.PersonRoleInfoActivity;
import com.sytanor.android.cinema.PersonRolesActivity;
import com.sytanor.android.cinema.PersonVotingActivity;
import com.sytanor.android.cinema.SeancesForFilmByCityActivity;
import com.sytanor.android.cinema.SeancesInCinemaByFilmActivity;
import com.sytanor.android.common.AppInfoActivity;
import com.sytanor.android.common.DisplayImageActivity;
import com.sytanor.android.common.WebViewActivity;
import com.sytanor.android.common.activity.NotificationsActivity;
import com.sytanor.android.common.logging.Log;
import com.sytanor.android.data.SimpleDate;
import com.sytanor.android.data.db.UserFriendFilmVote;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.news.NewsActivity;
import com.sytanor.android.news.NewsListActivity;
import com.sytanor.android.ranking.RankingActivity;
import com.sytanor.android.search.SearchActivity;
import com.sytanor.android.settings.CreateAccountActivity;
import com.sytanor.android.settings.FacebookGoogleConnectChooseActivity;
import com.sytanor.android.settings.FacebookGoogleRegisterActivity;
import com.sytanor.android.settings.LoginActivity;
import com.sytanor.android.settings.LogoutActivity;
import com.sytanor.android.settings.SettingsNotificationsActivity;
import com.sytanor.android.tasteometer.TasteometerFinishedActivity;
import com.sytanor.android.tasteometer.TasteometerRatingActivity;
import com.sytanor.android.tasteometer.TasteometerStartActivity;
import com.sytanor.android.trailers.VideoMainActivity;
import com.sytanor.android.tv.MyTvChannelsActivity;
import com.sytanor.android.tv.TvChannelsEditActivity;
import com.sytanor.android.tv.TvTabsActivity;
import com.sytanor.android.upcomming.UpcommingFilmsActivity;
import com.sytanor.android.user.UserFavouriteCinemasActivity;
import com.sytanor.android.user.UserFavouriteCinemasEditActivity;
import com.sytanor.android.user.UserFriendInfoActivity;
import com.sytanor.android.user.UserFriendVotesSummaryActivity;
import com.sytanor.android.user.UserFriendWantToSeesSummaryActivity;
import com.sytanor.android.user.UserFriendsActivity;
import com.sytanor.android.user.UserFriendsFilmConnectionsActivity;
import com.sytanor.android.user.UserFriendsVotesForPersonActivity;
import com.sytanor.android.user.UserRecommendationsActivity;
import com.sytanor.android.user.UserVoteSummaryActivity;
import com.sytanor.android.user.UserWantToSeeSummaryActivity;
import com.sytanor.android.user.VoteFilmFriendActivity;
import com.sytanor.android.user.VoteFilmFriendLikesActivity;

import java.util.LinkedHashSet;
import java.util.Set;

public class ActivityUtil {

	/**
	 * Put on the login intent only when true, so a receiver reading it with a false default sees
	 * the same value whether it was omitted or false.
	 */
	public static final String EXTRA_OPEN_HOME = "openHome";

	/**
	 * Request codes passed to startActivityForResult, which callers compare in onActivityResult.
	 * They must stay distinct from -1, because openPendingIntent reads -1 as no request code.
	 * REQUEST_CODE_CINEMA_LIST is shared by the cinema list and the favourite cinema editor, so
	 * the code alone can't tell those two results apart.
	 */
	public static final int REQUEST_CODE_APP_SETTINGS = 0;

	public static final int REQUEST_CODE_CITY_LIST = 1;

	public static final int REQUEST_CODE_CINEMA_LIST = 2;

	public static final int REQUEST_CODE_DISPLAY_IMAGE = 3;

	public static final int REQUEST_CODE_FILM_VOTE = 4;

	public static final int REQUEST_CODE_FB_GOOGLE_REGISTER_CHOOSE_ACCOUNT = 5;

	public static final int REQUEST_CODE_REGISTER_OR_CONNECT_ACCOUNT = 6;

	public static final int REQUEST_CODE_PERSON_VOTE = 7;

	/**
	 * Single shared slot for the intent waiting for login: each park call overwrites the previous
	 * one, so only the latest request survives.
	 */
	private static Intent pendingIntent = null;

	/**
	 * At most one of sourceFragment and sourceActivity is set by the Activity and Fragment
	 * overloads. The Context overload clears both and sets sourceContext. The Activity and
	 * Fragment overloads leave sourceContext untouched. These static references are kept after
	 * replay, because openPendingIntent clears only pendingIntent.
	 */
	private static Fragment sourceFragment = null;

	private static Activity sourceActivity = null;

	private static Context sourceContext = null;

	public static void openHomeActivity(Context context) {
		Intent intent = new Intent(context, HomeActivity.class);
		// CLEAR_TOP together with SINGLE_TOP finishes the activities above an existing Home in the
		// task and hands the intent to that instance instead of creating a second Home.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}

	public static void openCinemaHomeActivity(Context context) {
		Intent intent = new Intent(context, CinemaHomeActivity.class);
		context.startActivity(intent);
	}

	public static void openPersonPage(Context context, long personId) {
		// A flags value of 0 is passed to the overload below, whose setFlags(0) leaves the intent
		// with no flags.
		openPersonPage(context, personId, 0);
	}

	public static void openPersonPage(Context context, long personId, int flags) {
		Intent intent = new Intent(context, PersonPageActivity.class);
		intent.putExtra("com.sytanor.android.extra.PERSON_ID", personId);
		// setFlags replaces all flags rather than adding to them; by contrast, openFilmPage only
		// adds flags, and only when the value is non-zero.
		intent.setFlags(flags);
		context.startActivity(intent);
	}

	public static void openPersonAndSetFavourite(Fragment fragment, long personId) {
		Intent intent = new Intent(fragment.getActivity(), PersonPageActivity.class);
		intent.putExtra("com.sytanor.android.extra.PERSON_ID", personId);
		intent.putExtra("com.sytanor.android.extra.PERSON_SET_FAVOURITE", true);
		// When logged out, the intent is parked via fragment.getActivity(), whose static type is
		// an Activity, so the Activity overload of setPendingIntent is chosen. The replay then
		// starts it from that activity.
		if (UserSession.isLoggedIn()) {
			fragment.startActivity(intent);
		} else {
			setPendingIntent(intent, fragment.getActivity());
			openLoginActivity(fragment.getActivity(), false);
		}
	}

	public static void openCinemaList(Context context) {
		Intent intent = new Intent(context, CinemaListActivity.class);
		// Same target as openCinemaListForResult but with setlocationonresult true and no
		// displaycities extra; the two methods differ only in these extras and in whether a result
		// is requested.
		intent.putExtra("com.sytanor.android.cinema.setlocationonresult", true);
		context.startActivity(intent);
	}

	public static void openCinemaListForResult(Activity activity) {
		Intent intent = new Intent(activity, CinemaListActivity.class);
		intent.putExtra("com.sytanor.android.cinema.setlocationonresult", false);
		intent.putExtra("com.sytanor.android.cinema.displaycities", false);
		activity.startActivityForResult(intent, REQUEST_CODE_CINEMA_LIST);
	}

	public static void openUserFavouriteCinemas(Context context) {
		Intent intent = new Intent(context, UserFavouriteCinemasActivity.class);
		if (UserSession.isLoggedIn()) {
			context.startActivity(intent);
		} else {
			// The argument's static type is Context, so the Context overload is picked even when
			// the runtime object is an Activity; the replay then uses sourceContext.startActivity.
			setPendingIntent(intent, context);
			openLoginActivity(context, false);
		}
	}

	public static void openEditUserFavouriteCinemas(Activity context) {
		Intent intent = new Intent(context, UserFavouriteCinemasEditActivity.class);
		// Reuses REQUEST_CODE_CINEMA_LIST, the same code openCinemaListForResult uses.
		context.startActivityForResult(intent, REQUEST_CODE_CINEMA_LIST);
	}

	public static void openFilmPage(Context context, long filmId) {
		openFilmPage(context, filmId, 0);
	}
	
	public static void openFilmPage(Context context, long filmId, int flags) {
		Intent intent = new Intent(context, FilmPageActivity.class);
		intent.putExtra("com.sytanor.android.extra.FILM_ID", filmId);
		if (flags != 0) intent.addFlags(flags);
		context.startActivity(intent);
	}

	public static void openFilmPage(Context context, long filmId, SimpleDate repertoireDay) {
		Intent intent = new Intent(context, FilmPageActivity.class);
		intent.putExtra("com.sytanor.android.extra.FILM_ID", filmId);
		// repertoireDay must be non-null since asInteger is called on it. The day travels as an
		// int, and the film id is also set as the intent's data URI.
		intent.putExtra("com.sytanor.android.extra.DAY", repertoireDay.asInteger());
		intent.setData(Uri.parse("http://moviesite.example/film/" + filmId));
		context.startActivity(intent);
	}

	public static void openFilmRoles(Context context, long filmId) {
		Intent intent = new Intent(context, FilmRolesActivity.class);
		intent.putExtra("com.sytanor.android.extra.FILM_ID", filmId);
		context.startActivity(intent);
	}

	public static void openFilmRoleInfo(Context context, long filmId, int assocType) {
		Intent intent = new Intent(context, FilmRoleInfoActivity.class);
		intent.putExtra("com.sytanor.android.extra.FILM_ID", filmId);
		intent.putExtra("com.sytanor.android.extra.ASSOC_TYPE", assocType);
		context.startActivity(intent);
	}

	public static void openFilmGallery(Context context, long filmId) {
		Intent intent = new Intent(context, FilmGalleryActivity.class);
		intent.putExtra("com.sytanor.android.extra.FILM_ID", filmId);
		context.startActivity(intent);
	}

	public static void openCallActivity(Context context, String phoneNumber) {
		// ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
		// stripSeparators drops formatting such as spaces and dashes, so "+48 12-345" becomes
		// "+4812345".
		context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + PhoneNumberUtils.stripSeparators(phoneNumber))));
	}

	public static void openSearchActivity(Context context) {
		openSearchActivity(context, false, null);
	}

	public static void openSearchActivity(Context context, boolean fromMenu) {
		openSearchActivity(context, fromMenu, null);
	}

	public static void openSearchActivity(Context context, String query) {
		openSearchActivity(context, false, query);
	}

	public static void openSearchActivity(Context context, boolean fromMenu, String query) {
		Intent intent = new Intent(context, SearchActivity.class);
		// A null query is stored as "", so the target always finds a non-null String under
		// SEARCH_QUERY.
		intent.putExtra("com.sytanor.android.extra.SEARCH_QUERY", query == null ? "" : query);
		intent.putExtra("com.sytanor.android.extra.SEARCH_MENU", fromMenu);
		context.startActivity(intent);
	}

	public static void openNotificationsActivity(Context context, int flags) {
		Intent intent = new Intent(context, NotificationsActivity.class);
		// Only positive flag values are added; 0, or an int with its top bit set (which is
		// negative), adds nothing from the caller. REORDER_TO_FRONT is added regardless, and it
		// stays on the parked intent as well.
		if (flags > 0) intent.addFlags(flags);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		if (UserSession.isLoggedIn()) {
			context.startActivity(intent);
		} else {
			setPendingIntent(intent, context);
			openLoginActivity(context, false);
		}
	}

	public static void openLoginActivity(Context context, boolean homeScreenAfterLogin) {
		Intent intent = new Intent(context, LoginActivity.class);
		// REORDER_TO_FRONT brings an existing login screen in the task to the top instead of
		// stacking another one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		if (homeScreenAfterLogin) intent.putExtra(EXTRA_OPEN_HOME, true);
		context.startActivity(intent);
	}

	public static void runLogoutActivity(Context context) {
		if (UserSession.isLoggedIn()) {
			Intent intent = new Intent(context, LogoutActivity.class);
			// setFlags must come first: it resets all flags to REORDER_TO_FRONT, and the addFlags
			// calls after it extend that set. NO_HISTORY and EXCLUDE_FROM_RECENTS keep the logout
			// screen out of the back stack and the recents list. When nobody is logged in the
			// method does nothing.
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			context.startActivity(intent);
		}
	}

	public static void openUserFriendsActivity(Context context) {
		Intent intent = new Intent(context, UserFriendsActivity.class);
		if (UserSession.isLoggedIn()) {
			// The flag is added only in the logged-in branch, so an intent parked for login is
			// replayed without REORDER_TO_FRONT.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			context.startActivity(intent);
		} else {
			setPendingIntent(intent, context);
			openLoginActivity(context, false);
		}
	}

	public static void openUserFriendInfoActivity(Context context, long friendUserId, boolean force) {
		Intent intent = new Intent(context, UserFriendInfoActivity.class);
		// The friend id goes under one of two different keys, so the target can tell from which
		// key is present whether force was set.
		if (force) {
			intent.putExtra("notification.friendId", friendUserId);
		} else {
			intent.putExtra("com.sytanor.android.extra.USER_ID", friendUserId);
		}
		context.startActivity(intent);
	}

	public static void openUserFriendInfoActivity(Context context, String nick) {
		Intent intent = new Intent(context, UserFriendInfoActivity.class);
		// Identifies the friend by nick instead of by numeric id; neither id extra is set on this
		// path.
		intent.putExtra("nick", nick);
		context.startActivity(intent);	
	}
	
	public static void openUserFriendVotesActivity(Context context, long friendUserId) {
		Intent intent = new Intent(context, UserFriendVotesSummaryActivity.class);
		intent.putExtra("com.sytanor.android.extra.USER_ID", friendUserId);
		context.startActivity(intent);
	}

	public static void openUserFriendWantToSeesActivity(Context context, long friendUserId) {
		Intent intent = new Intent(context, UserFriendWantToSeesSummaryActivity.class);
		intent.putExtra("com.sytanor.android.extra.USER_ID", friendUserId);
		context.startActivity(intent);
	}

	public static void openPersonRolesSummary(Context context, long personId) {
		Intent intent = new Intent(context, PersonRolesActivity.class);
		intent.putExtra("com.sytanor.android.extra.PERSON_ID", personId);
		context.startActivity(intent);
	}

	public static void openPersonRoleInfo(Context context, long personId, int filmType, int type) {
		Intent intent = new Intent(context, PersonRoleInfoActivity.class);
		intent.putExtra("com.sytanor.android.extra.PERSON_ID", personId);
		intent.putExtra("com.sytanor.android.extra.FILM_TYPE", filmType);
		intent.putExtra("com.sytanor.android.extra.ASSOC_TYPE", type);
		context.startActivity(intent);
	}

	public static void openPersonBiography(Context context, long personId) {
		Intent intent = new Intent(context, PersonBiographyActivity.class);
		intent.putExtra("com.sytanor.android.extra.PERSON_ID", personId);
		context.startActivity(intent);
	}

	public static void openPersonGallery(Context context, long personId) {
		Intent intent = new Intent(context, PersonGalleryActivity.class);
		intent.putExtra("com.sytanor.android.extra.PERSON_ID", personId);
		context.startActivity(intent);
	}

	public static void openPersonVoteActivityForResult(Activity activity, long personId) {
		Intent intent = new Intent(activity, PersonVotingActivity.class);
		intent.putExtra("com.sytanor.android.extra.PERSON_ID", personId);
		// When logged out, the intent is parked with REQUEST_CODE_PERSON_VOTE stored inside it, so
		// the replay after login is again a result request to this same activity.
		if (UserSession.isLoggedIn()) {
			activity.startActivityForResult(intent, REQUEST_CODE_PERSON_VOTE);
		} else {
			setPendingIntentForResult(intent, activity, REQUEST_CODE_PERSON_VOTE);
			openLoginActivity(activity, false);
		}
	}

	public static void openRepertoireByFilm(Context context, long cityId, long filmId) {
		// Defaults the day to SimpleDate.now(); the day is sent as its asInteger value.
		openRepertoireByFilm(context, cityId, filmId, SimpleDate.now());
	}

	public static void openRepertoireByFilm(Context context, long cityId, long filmId, SimpleDate day) {
		Intent intent = new Intent(context, SeancesForFilmByCityActivity.class);
		intent.putExtra("com.sytanor.android.extra.FILM_ID", filmId);
		intent.putExtra("com.sytanor.android.extra.CITY_ID", cityId);
		intent.putExtra("com.sytanor.android.extra.DAY", day.asInteger());
		context.startActivity(intent);
	}

	public static void openRepertoireForCinema(Context context, Long cinemaId) {
		Intent intent = new Intent(context, SeancesInCinemaByFilmActivity.class);
		// cinemaId is a boxed Long and may be null, in which case a null extra is stored under
		// CINEMA_ID.
		intent.putExtra("com.sytanor.android.extra.CINEMA_ID", cinemaId);
		context.startActivity(intent);
	}

	public static void openRepertoireForCinema(Context context, Long cinemaId, SimpleDate day) {
		Intent intent = new Intent(context, SeancesInCinemaByFilmActivity.class);
		intent.putExtra("com.sytanor.android.extra.CINEMA_ID", cinemaId);
		intent.putExtra("com.sytanor.android.extra.DAY", day.asInteger());
		context.startActivity(intent);
	}

	public static void openFilmReview(Context context, long filmId) {
		Intent intent = new Intent(context, FilmReviewActivity.class);
		intent.putExtra("com.sytanor.android.extra.FILM_ID", filmId);
		context.startActivity(intent);
	}

	public static void openFilmDescription(Context context, long filmId) {
		Intent intent = new Intent(context, FilmDescriptionActivity.class);
		intent.putExtra("com.sytanor.android.extra.FILM_ID", filmId);
		context.startActivity(intent);
	}

	public static void openCreateAccountActivity(Context context) {
		Intent intent = new Intent(context, CreateAccountActivity.class);
		// 2 << 28 is 0x20000000, the value of FLAG_ACTIVITY_SINGLE_TOP. setFlags makes it the only
		// flag on the intent.
		intent.setFlags(2 << 28 /*Intent.FLAG_ACTIVITY_SINGLE_TOP*/);
		context.startActivity(intent);
	}

	public static void openTvChannel(Context context, long channelId) {
		// Passes -1 as the day extra when the caller gives none; openTvChannels, by contrast, puts
		// no extras at all.
		openTvChannel(context, channelId, -1);
	}

	public static void openTvChannel(Context context, long channelId, int day) {
		Intent intent = new Intent(context, TvTabsActivity.class);
		intent.putExtra("com.sytanor.android.extra.TV_CHANNEL_ID", channelId);
		intent.putExtra("com.sytanor.android.extra.DAY", day);
		context.startActivity(intent);
	}

	public static void openTvChannels(Context context) {
		context.startActivity(new Intent(context, TvTabsActivity.class));
	}

	public static void openMyTvChannels(Context context) {
		context.startActivity(new Intent(context, MyTvChannelsActivity.class));
	}

	public static void openTvChannelsEdit(Context context) {
		context.startActivity(new Intent(context, TvChannelsEditActivity.class));
	}

	public static void openUserVoteSummary(Context context) {
		Intent intent = new Intent(context, UserVoteSummaryActivity.class);
		if (UserSession.isLoggedIn()) {
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			context.startActivity(intent);
		} else {
			setPendingIntent(intent, context);
			openLoginActivity(context, false);
		}
	}

	public static void openUserWantToSeeSummary(Context context) {
		Intent intent = new Intent(context, UserWantToSeeSummaryActivity.class);
		if (UserSession.isLoggedIn()) {
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			context.startActivity(intent);
		} else {
			setPendingIntent(intent, context);
			openLoginActivity(context, false);
		}
	}

	public static void openRankingActivity(Context context) {
		Intent intent = new Intent(context, RankingActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(intent);
	}

	public static void openUserRecommendations(Context context) {
		Intent intent = new Intent(context, UserRecommendationsActivity.class);
		// Here the flag is added before the login check, so the parked intent keeps
		// REORDER_TO_FRONT when replayed.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		if (UserSession.isLoggedIn()) {
			context.startActivity(intent);
		} else {
			setPendingIntent(intent, context);
			openLoginActivity(context, false);
		}
	}

	public static void openAppInfo(Context context) {
		context.startActivity(new Intent(context, AppInfoActivity.class));
	}

	public static void openDisplayImageActivity(Context context, String baseUrl, String imagePath) {
		Intent intent = new Intent(context, DisplayImageActivity.class);
		intent.putExtra("com.sytanor.android.extra.URL_PREFIX", baseUrl);
		intent.putExtra("com.sytanor.android.extra.GALLERY_IMAGES", imagePath);
		context.startActivity(intent);
	}

	public static void openUserFriendsFilmConnections(Context context, long filmId) {
		// filmTitle is passed as null, so the FILM_TITLE extra is present but null.
		openUserFriendsFilmConnections(context, filmId, null);
	}

	public static void openUserFriendsFilmConnections(Context context, long filmId, String filmTitle) {
		Intent intent = new Intent(context, UserFriendsFilmConnectionsActivity.class);
		intent.putExtra("com.sytanor.android.extra.FILM_ID", filmId);
		intent.putExtra("com.sytanor.android.extra.FILM_TITLE", filmTitle);
		if (UserSession.isLoggedIn()) {
			context.startActivity(intent);
		} else {
			setPendingIntent(intent, context);
			openLoginActivity(context, false);
		}
	}

	public static void openUserFriendsVotesForPerson(Context context, long personId) {
		Intent intent = new Intent(context, UserFriendsVotesForPersonActivity.class);
		intent.putExtra("com.sytanor.android.extra.PERSON_ID", personId);
		if (UserSession.isLoggedIn()) {
			context.startActivity(intent);
		} else {
			setPendingIntent(intent, context);
			openLoginActivity(context, false);
		}
	}

	public static void openVoteFilmFriend(Context context, long filmId, long userId) {
		openVoteFilmFriend(context, filmId, userId, false);
	}

	public static void openVoteFilmFriend(Context context, long filmId, long userId, boolean comment) {
		Intent intent = new Intent(context, VoteFilmFriendActivity.class);
		intent.putExtra("com.sytanor.android.extra.FILM_ID", filmId);
		intent.putExtra("com.sytanor.android.extra.USER_ID", userId);
		if (comment) {
			// The comment extra is put only when true, and absent otherwise.
			intent.putExtra("comment", true);
		}
		context.startActivity(intent);
	}

	public static void sendEmail(Context context, String email, String subject) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to apps that handle e-mail messages.
		// EXTRA_EMAIL must be a String array even for one recipient. The body is prefilled with
		// StringUtil.getSystemInfo().
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL  , new String[]{email});
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT   , StringUtil.getSystemInfo());
		// createChooser always shows the app picker, titled "...", even when a default e-mail app
		// is set.
		context.startActivity(Intent.createChooser(intent, "..."));
	}

	public static void openCityList(Context context) {
		Intent intent = new Intent(context, CityListActivity.class);
		intent.putExtra("com.sytanor.android.cinema.setlocationonresult", true);
		context.startActivity(intent);
	}

	public static void openCityListForResult(Activity activity) {
		// Unlike openCityList, no setlocationonresult extra is put here.
		activity.startActivityForResult(new Intent(activity, CityListActivity.class), REQUEST_CODE_CITY_LIST);
	}

	public static void openAppSettingsForResult(Activity activity) {
		Intent intent = new Intent();
		// From API level 9 the public details-settings action with a package: URI is used. Below
		// that, the system's InstalledAppDetails screen is addressed by class name, and the
		// package extra's key differs: "pkg" on API 8, the long key before it. The package name is
		// a fixed string rather than read from the context.
		if (Build.VERSION.SDK_INT >= 9) {
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts("package", "com.sytanor.android", null);
			intent.setData(uri);
		} else {
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
			intent.putExtra((Build.VERSION.SDK_INT == 8 ? "pkg" : "com.android.settings.ApplicationPkgName"), "com.sytanor.android");
		}
		activity.startActivityForResult(intent, REQUEST_CODE_APP_SETTINGS);
	}

	public static void openTrailers(Context context) {
		Intent intent = new Intent(context, VideoMainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(intent);
	}

	public static void openUpcommingFilms(Context context) {
		Intent intent = new Intent(context, UpcommingFilmsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(intent);
	}

	public static void openNewsList(Context context) {
		Intent intent = new Intent(context, NewsListActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(intent);
	}

	public static void openNews(Context context, long news_id) {
		Intent intent = new Intent(context, NewsActivity.class);
		// The key uses a lower-case suffix, unlike most keys here.
		intent.putExtra("com.sytanor.android.extra.news_id", news_id);
		context.startActivity(intent);
	}

	public static void openFilmAndSetWantToSee(Fragment fragment, long filmId, int wantToSeeLevel) {
		Intent intent = new Intent(fragment.getActivity(), FilmPageActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("com.sytanor.android.extra.FILM_ID", filmId);
		// The want-to-see level is sent as an int; on the logged-out path the intent is parked
		// through the host activity, as in openPersonAndSetFavourite.
		intent.putExtra("com.sytanor.android.extra.FILM_SET_WANT_TO_SEE", wantToSeeLevel);
		if (UserSession.isLoggedIn()) {
			fragment.startActivity(intent);
		} else {
			setPendingIntent(intent, fragment.getActivity());
			openLoginActivity(fragment.getActivity(), false);
		}
	}

	public static void openFilmVoteActivityForResult(Activity activity, long filmId) {
		Intent intent = new Intent(activity, FilmVotingActivity.class);
		intent.putExtra("com.sytanor.android.extra.FILM_ID", filmId);
		if (UserSession.isLoggedIn()) {
			activity.startActivityForResult(intent, REQUEST_CODE_FILM_VOTE);
		} else {
			setPendingIntentForResult(intent, activity, REQUEST_CODE_FILM_VOTE);
			openLoginActivity(activity, false);
		}
	}

	public static void openFilmVoteActivityForResult(Activity activity, int rate, String comment, String title) {
		Intent intent = new Intent(activity, FilmVotingActivity.class);
		// This overload sends rate, comment and title but no FILM_ID extra; it shares
		// REQUEST_CODE_FILM_VOTE with the film-id overload above.
		intent.putExtra("com.sytanor.android.extra.FILM_VOTE_RATE", rate);
		intent.putExtra("com.sytanor.android.extra.FILM_VOTE_COMMENT", comment);
		intent.putExtra("com.sytanor.android.extra.FILM_TITLE", title);
		if (UserSession.isLoggedIn()) {
			activity.startActivityForResult(intent, REQUEST_CODE_FILM_VOTE);
		} else {
			setPendingIntentForResult(intent, activity, REQUEST_CODE_FILM_VOTE);
			openLoginActivity(activity, false);
		}
	}
	
	public static void openTasteometerStartActivity(Context context) {
		Intent intent = new Intent(context, TasteometerStartActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(intent);
	}
	
	public static boolean openTasteometerRateActivity(Context context) {
		// Returns true only when it started the rating screen. It returns false if context is
		// already exactly TasteometerRatingActivity: Class.equals matches the runtime class only,
		// so a subclass still counts as different.
		boolean finish = false;
		if (!context.getClass().equals(TasteometerRatingActivity.class)) {
			Intent intent = new Intent(context, TasteometerRatingActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			context.startActivity(intent);
			finish = true;
		}
		return finish;
	}
	
	public static boolean openTasteometerFinishedActivity(Context context) {
		// Same pattern as openTasteometerRateActivity: true means a new
		// TasteometerFinishedActivity was started, false means context already was one.
		boolean finish = false;
		if (!context.getClass().equals(TasteometerFinishedActivity.class)) {
			Intent intent = new Intent(context, TasteometerFinishedActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			context.startActivity(intent);
			finish = true;
		}
		return finish;
	}
	
	public static void openFacebookRegisterActivityForResult(Activity context) {
		Intent intent = new Intent(context, FacebookGoogleRegisterActivity.class);
		// The register screen serves both sign-in kinds; the mode comes from which boolean extra
		// is set. Each method sets exactly one of facebookMode and googleMode, and only the Google
		// variants add the account name.
		intent.putExtra("facebookMode", true);
		context.startActivityForResult(intent, REQUEST_CODE_REGISTER_OR_CONNECT_ACCOUNT);
	}
	
	public static void openGoogleRegisterActivity(String accountName, Activity context) {
		Intent intent = new Intent(context, FacebookGoogleRegisterActivity.class);
		intent.putExtra("googleMode", true);
		intent.putExtra("googleAccount", accountName);
		context.startActivityForResult(intent, REQUEST_CODE_REGISTER_OR_CONNECT_ACCOUNT);
	}
	
	public static void openFacebookConnectChooseActivityForResult(Activity activity) {
		Intent intent = new Intent(activity, FacebookGoogleConnectChooseActivity.class);
		intent.putExtra("facebookMode", true);
		// The ConnectChoose methods use REQUEST_CODE_FB_GOOGLE_REGISTER_CHOOSE_ACCOUNT, while the
		// Connect methods below open the same activity with
		// REQUEST_CODE_REGISTER_OR_CONNECT_ACCOUNT. onActivityResult can therefore tell the two
		// flows apart only by request code.
		activity.startActivityForResult(intent, REQUEST_CODE_FB_GOOGLE_REGISTER_CHOOSE_ACCOUNT);
	}

	public static void openGoogleConnectChooseActivityForResult(String accountName, Activity activity) {
		Intent intent = new Intent(activity, FacebookGoogleConnectChooseActivity.class);
		intent.putExtra("googleMode", true);
		intent.putExtra("googleAccount", accountName);
		activity.startActivityForResult(intent, REQUEST_CODE_FB_GOOGLE_REGISTER_CHOOSE_ACCOUNT);
	}

	public static void openFacebookConnectActivityForResult(Activity context) {
		Intent intent = new Intent(context, FacebookGoogleConnectChooseActivity.class);
		intent.putExtra("facebookMode", true);
		context.startActivityForResult(intent, REQUEST_CODE_REGISTER_OR_CONNECT_ACCOUNT);
	}

	public static void openGoogleConnectActivityForResult(String accountName, Activity context) {
		Intent intent = new Intent(context, FacebookGoogleConnectChooseActivity.class);
		intent.putExtra("googleMode", true);
		intent.putExtra("googleAccount", accountName);
		context.startActivityForResult(intent, REQUEST_CODE_REGISTER_OR_CONNECT_ACCOUNT);
	}

	public static void openInBrowser(Activity context, String url, String title) {
		// Opens the page inside the app's WebViewActivity rather than handing the URL to an
		// external browser.
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		context.startActivity(intent);
	}
	
	public static void openVoteFilmFriendLikesActivity(Context context, UserFriendFilmVote wallEntry, String friendName) {
		Intent intent = new Intent(context, VoteFilmFriendLikesActivity.class);
		// likeUsers is a comma-separated id list. An empty string splits into an empty array, and
		// any token that is not a number makes Long.valueOf throw NumberFormatException.
		String[] likeUserIds = TextUtils.split(wallEntry.likeUsers, ",");
		// LinkedHashSet drops duplicate ids but keeps the first-seen order. The capacity of length
		// + 1 leaves room for the current user being appended.
		Set<Long> users = new LinkedHashSet<Long>(likeUserIds.length + 1);
		for (int i=0; i<likeUserIds.length; i++) users.add(Long.valueOf(likeUserIds[i]));
		// Makes the list agree with iLike whatever likeUsers held. For example, "5,7,5" with iLike
		// true and current user 9 yields [5, 7, 9]. The same input with iLike false and current
		// user 7 yields [5].
		if (wallEntry.iLike) {
			users.add(UserSession.getCurrentUserId());
		} else {
			users.remove(UserSession.getCurrentUserId());
		}
		long[] userIds = new long[users.size()];
		int i = 0;
		// Unboxes the set into a primitive long[], because the extra is put as a long array.
		for (Long l : users) userIds[i++] = l;
		intent.putExtra("likeUsers", userIds);
		intent.putExtra("com.sytanor.android.extra.USER_NAME", friendName);
		context.startActivity(intent);
	}

	/**
	 * Remembers the activity as the source and clears sourceFragment, so openPendingIntent cannot
	 * pick an older fragment over it.
	 */
	public synchronized static void setPendingIntent(Intent intent, Activity source) {
		pendingIntent = intent;
		sourceActivity = source;
		sourceFragment = null;
	}

	/**
	 * A fragment source makes the replay go through the fragment while it is still attached to an
	 * activity; once detached, the replay falls back to sourceActivity or sourceContext.
	 */
	public synchronized static void setPendingIntent(Intent intent, Fragment source) {
		pendingIntent = intent;
		sourceFragment = source;
		sourceActivity = null;
	}

	/**
	 * Clears both the fragment and activity sources, so the replay can only use plain
	 * startActivity: even an intent carrying a request code gets no result delivered.
	 */
	public synchronized static void setPendingIntent(Intent intent, Context source) {
		pendingIntent = intent;
		sourceFragment = null;
		sourceActivity = null;
		sourceContext  = source;
	}

	public static void setPendingIntentForResult(Intent intent, Activity source, int resultCode) {
		// The request code is stored inside the intent itself, because the pending slot has no
		// separate field for it; the extra stays in the intent when it is started, so the target
		// sees it too.
		intent.putExtra(EXTRA_RESULT_REQUEST_CODE, resultCode);
		setPendingIntent(intent, source);
	}

	public static void setPendingIntentForResult(Intent intent, Fragment source, int resultCode) {
		intent.putExtra(EXTRA_RESULT_REQUEST_CODE, resultCode);
		setPendingIntent(intent, source);
	}

	public static void openGoogleMaps(double latitude, double longtitude, String placeName, Context context) {
		try {
			String coordinances = latitude + "," + longtitude;
			// With latitude 52.1, longitude 21.0 and name "Kino" the URI becomes
			// "geo:52.1,21.0?q=52.1,21.0(Kino)". The q part carries the point with its label in
			// brackets. placeName is inserted as given, without URI encoding.
			String uri = "geo:" + coordinances + "?q=" + coordinances + "(" + placeName + ")";
			context.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri)));
		} catch (ActivityNotFoundException ex) {
			// ActivityNotFoundException means no installed app handles geo: URIs; a short toast is
			// shown instead of letting the exception escape.
			Toast.makeText(context, R.string.toast_map_error, Toast.LENGTH_SHORT).show();
		}
	}

	public static void openSettingsActivity(Context context) {
		Intent intent = new Intent(context, SettingsNotificationsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(intent);
	}

	public static void openSettingsActivityForLoggedUser(Context context) {
		// Same target and flag as openSettingsActivity, but the screen is opened only for a
		// logged-in user and is parked for login otherwise.
		Intent intent = new Intent(context, SettingsNotificationsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		if (UserSession.isLoggedIn()) {
			context.startActivity(intent);
		} else {
			setPendingIntent(intent, context);
			openLoginActivity(context, false);
		}
	}
	
	/**
	 * Replays the intent saved by the last setPendingIntent call. An attached fragment is tried
	 * first, then the activity, then the plain context. The intent is cleared once started, so
	 * a later login opens nothing parked before.
	 */
	public synchronized static void openPendingIntent() {
		// Nothing happens unless an intent is parked and at least one source is set. The sources
		// alone, left over from an earlier replay, never start anything.
		if (pendingIntent != null && (sourceActivity != null || sourceFragment != null || sourceContext != null)) {
			if (pendingIntent.getIntExtra(EXTRA_RESULT_REQUEST_CODE, -1) != -1) {
				if (sourceFragment != null && sourceFragment.getActivity() != null) {
			        // For a fragment source, the result request is made on its host activity, so
			        // the result reaches that activity's onActivityResult under the stored code.
			        sourceFragment.getActivity().startActivityForResult(pendingIntent, pendingIntent.getIntExtra(EXTRA_RESULT_REQUEST_CODE, -1));
				} else if (sourceActivity != null) {
					sourceActivity.startActivityForResult(pendingIntent, pendingIntent.getIntExtra(EXTRA_RESULT_REQUEST_CODE, -1));
				} else if (sourceContext != null) {
					// A plain context cannot request a result, so the intent is started normally
					// and the stored request code produces no callback.
					sourceContext.startActivity(pendingIntent);
				} else {
					Log.e("ActivityUtil", "Can't open activity without context!");
				}
			} else {
				if (sourceFragment != null && sourceFragment.getActivity() != null) {
			        sourceFragment.startActivity(pendingIntent);
				} else if (sourceActivity != null) {
					sourceActivity.startActivity(pendingIntent);
				} else if (sourceContext != null) {
					sourceContext.startActivity(pendingIntent);
				} else {
					Log.e("ActivityUtil", "Can't open activity without context!");
				}
			}
			// The slot is cleared after any of the branches, including the logged error, so a
			// failed replay is not retried.
			pendingIntent = null;
		}
	}

	/**
	 * Key under which setPendingIntentForResult stores the request code. openPendingIntent uses -1
	 * as the default for this key, meaning a plain start.
	 */
	public static final String EXTRA_RESULT_REQUEST_CODE = "com.sytanor.android.extra.RESULT_REQUEST_CODE";

    /**
     * Private constructor: the class holds only static members and is never instantiated.
     */
    private ActivityUtil() {
    }
}
