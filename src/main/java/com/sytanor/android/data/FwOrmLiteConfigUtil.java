/*
 * Holds the one list of persisted model classes and, when run as a standalone program, writes an
 * OrmLite table configuration for them to ormlite_config.txt. FwOrmLiteHelper walks the same
 * classes array, creating each table in onCreate and dropping each one in onUpgrade before
 * recreating them all. This list therefore decides which tables exist in the app database. A class
 * added here reaches existing databases only through that drop-and-recreate path, which runs when
 * the helper's DATABASE_VERSION rises; installs already at the current version keep their old set
 * of tables.
 */
package com.sytanor.android.data;

import com.sytanor.android.api.cache.CachedResponse;
import com.sytanor.android.data.db.CacheHintFwVideo;
import com.sytanor.android.data.db.CacheHintTrailer;
import com.sytanor.android.data.db.CacheHintVideoCategory;
import com.sytanor.android.data.db.Cinema;
import com.sytanor.android.data.db.CinemaRepertoireDay;
import com.sytanor.android.data.db.City;
import com.sytanor.android.data.db.CityRepertoireDay;
import com.sytanor.android.data.db.Configuration;
import com.sytanor.android.data.db.Film;
import com.sytanor.android.data.db.FilmComment;
import com.sytanor.android.data.db.FilmDescription;
import com.sytanor.android.data.db.FilmImage;
import com.sytanor.android.data.db.FilmInfo;
import com.sytanor.android.data.db.FilmNearestBroadcast;
import com.sytanor.android.data.db.FilmPerson;
import com.sytanor.android.data.db.FilmPersonsLead;
import com.sytanor.android.data.db.FilmProfessionCount;
import com.sytanor.android.data.db.FilmReview;
import com.sytanor.android.data.db.FilmVideo;
import com.sytanor.android.data.db.FriendVoteFilmEvent;
import com.sytanor.android.data.db.FwVideo;
import com.sytanor.android.data.db.GameInfo;
import com.sytanor.android.data.db.GustometerFilm;
import com.sytanor.android.data.db.News;
import com.sytanor.android.data.db.NewsComment;
import com.sytanor.android.data.db.NewsLead;
import com.sytanor.android.data.db.Notification;
import com.sytanor.android.data.db.Person;
import com.sytanor.android.data.db.PersonBiography;
import com.sytanor.android.data.db.PersonFilm;
import com.sytanor.android.data.db.PersonFilmsLead;
import com.sytanor.android.data.db.PersonImage;
import com.sytanor.android.data.db.PersonProfessionCount;
import com.sytanor.android.data.db.RecommendedFilm;
import com.sytanor.android.data.db.Repertoire;
import com.sytanor.android.data.db.Trailer;
import com.sytanor.android.data.db.TvChannel;
import com.sytanor.android.data.db.TvScheduleNotification;
import com.sytanor.android.data.db.TvSeance;
import com.sytanor.android.data.db.TvSeanceRecommendation;
import com.sytanor.android.data.db.UserFavoriteCinemas;
import com.sytanor.android.data.db.UserFavoriteTvChannels;
import com.sytanor.android.data.db.UserFilmCompatibility;
import com.sytanor.android.data.db.UserFilmConnectionsCount;
import com.sytanor.android.data.db.UserFilmVote;
import com.sytanor.android.data.db.UserFilmWantToSee;
import com.sytanor.android.data.db.UserFilmWantToSeeDetails;
import com.sytanor.android.data.db.UserFriendFilmVote;
import com.sytanor.android.data.db.UserFriendFilmWantToSee;
import com.sytanor.android.data.db.UserFriendInfo;
import com.sytanor.android.data.db.UserFriendPersonVote;
import com.sytanor.android.data.db.UserFriends;
import com.sytanor.android.data.db.UserInfoShort;
import com.sytanor.android.data.db.UserPersonVote;
import com.sytanor.android.data.db.VideoCategory;
import com.sytanor.android.data.db.VoteFilmFriendComment;
import com.sytanor.android.data.db.cache.CacheHintCinemaRepertoireDay;
import com.sytanor.android.data.db.cache.CacheHintCityRepertoireDay;
import com.sytanor.android.data.db.cache.CacheHintFilmComment;
import com.sytanor.android.data.db.cache.CacheHintFilmImage;
import com.sytanor.android.data.db.cache.CacheHintFilmNearestBroadcast;
import com.sytanor.android.data.db.cache.CacheHintFilmPerson;
import com.sytanor.android.data.db.cache.CacheHintFilmPersonsLead;
import com.sytanor.android.data.db.cache.CacheHintFilmProfessionCount;
import com.sytanor.android.data.db.cache.CacheHintFilmVideo;
import com.sytanor.android.data.db.cache.CacheHintNewsComment;
import com.sytanor.android.data.db.cache.CacheHintNewsLead;
import com.sytanor.android.data.db.cache.CacheHintNotification;
import com.sytanor.android.data.db.cache.CacheHintPersonFilm;
import com.sytanor.android.data.db.cache.CacheHintPersonFilmsLead;
import com.sytanor.android.data.db.cache.CacheHintPersonImage;
import com.sytanor.android.data.db.cache.CacheHintPersonProfessionCount;
import com.sytanor.android.data.db.cache.CacheHintRepertoire;
import com.sytanor.android.data.db.cache.CacheHintShared;
import com.sytanor.android.data.db.cache.CacheHintString;
import com.sytanor.android.data.db.cache.CacheHintTvSeance;
import com.sytanor.android.data.db.cache.CacheHintTvSeanceRecommendation;
import com.sytanor.android.data.db.cache.CacheHintUpcommingFilm;
import com.sytanor.android.data.db.cache.CacheHintUserFilmCompatibility;
import com.sytanor.android.data.db.cache.CacheHintUserFilmVote;
import com.sytanor.android.data.db.cache.CacheHintUserFilmWantToSee;
import com.sytanor.android.data.db.cache.CacheHintUserFriendsFilmWantToSee;
import com.sytanor.android.data.db.cache.CacheHintUserFriendsInfo;
import com.sytanor.android.data.db.cache.CacheHintUserPersonVote;
import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

/**
 * Writes the OrmLite configuration file for all persisted model classes.
 * 
 * @see OrmLiteConfigUtil
 */
public class FwOrmLiteConfigUtil extends OrmLiteConfigUtil {

	/**
	 * Bare file name passed to OrmLiteConfigUtil.writeConfigFile; no directory is given here, so
	 * where the file lands is decided inside the library call.
	 */
	private static final String CONFIG_FILE = "ormlite_config.txt";

	/**
	 * Order matters to FwOrmLiteHelper, which creates and drops tables in this order, one call per
	 * entry. In onCreate a SQLException is caught outside the loop, so every class after a failing
	 * createTable gets no table. Listing a class twice fails the same way, because createTable
	 * issues a plain create that errors on an existing table. dropTable is called with
	 * ignoreErrors true, so a missing table does not stop onUpgrade. UpcommingFilm is written with
	 * its full name because this package also declares a class called UpcommingFilm; the entry
	 * here is the one in data.db.
	 */
	public static final Class<?>[] classes = new Class[] {
		CacheHintCinemaRepertoireDay.class,
		CacheHintCityRepertoireDay.class,
		CacheHintFilmComment.class,
		CacheHintFilmImage.class,
		CacheHintFilmNearestBroadcast.class,
		CacheHintFilmPerson.class,
		CacheHintFilmPersonsLead.class,
		CacheHintFilmProfessionCount.class,
		CacheHintFilmVideo.class,
	    CacheHintNotification.class,
	    CacheHintPersonFilm.class,	    
	    CacheHintPersonFilmsLead.class,
	    CacheHintPersonImage.class,
	    CacheHintPersonProfessionCount.class,
	    CacheHintRepertoire.class,
		CacheHintShared.class,
		CacheHintTvSeance.class,
		CacheHintTvSeanceRecommendation.class,
		CacheHintUserFilmVote.class,
		CacheHintUserFilmCompatibility.class,
		CacheHintUserFilmWantToSee.class,
		CacheHintString.class,
		CacheHintUserFriendsFilmWantToSee.class,
		CacheHintUserFriendsInfo.class,	
		CacheHintUpcommingFilm.class,
		CacheHintUserPersonVote.class,
		CacheHintNewsLead.class,
		CacheHintNewsComment.class,
		
		Cinema.class,
		CinemaRepertoireDay.class,
		City.class, 
		CityRepertoireDay.class,
		Configuration.class,
		Film.class,
		FilmComment.class,
		FilmDescription.class,
		FilmImage.class,
		FilmInfo.class,
		FilmNearestBroadcast.class,
		FilmPerson.class,
		FilmPersonsLead.class,
		FilmProfessionCount.class,
		FilmReview.class,
		FilmVideo.class,
		GustometerFilm.class,
		Notification.class,		
		Person.class,
		PersonBiography.class,
		PersonFilm.class,
		PersonFilmsLead.class,	
		PersonImage.class,
		PersonProfessionCount.class,
		RecommendedFilm.class,
		Repertoire.class,
		TvChannel.class,
	    TvScheduleNotification.class,
		TvSeance.class,
		TvSeanceRecommendation.class,
		UserFavoriteTvChannels.class,
		UserFavoriteCinemas.class,
		UserFilmVote.class,
		UserFilmCompatibility.class,
		UserFilmConnectionsCount.class,
		UserFilmWantToSee.class,
		UserFilmWantToSeeDetails.class,
		UserFriends.class,
		UserFriendFilmVote.class,
		UserFriendFilmWantToSee.class,
		UserFriendInfo.class,
		VoteFilmFriendComment.class,
	    UserInfoShort.class,
		Trailer.class,
		CacheHintTrailer.class,
		FwVideo.class,
		CacheHintFwVideo.class,
		VideoCategory.class,
		CacheHintVideoCategory.class,				
	    com.sytanor.android.data.db.UpcommingFilm.class,
	    UserPersonVote.class,
	    UserFriendPersonVote.class,
	    GameInfo.class,	    
	    NewsLead.class,
	    News.class,
	    NewsComment.class,	    
	    FriendVoteFilmEvent.class,
	    CachedResponse.class
	};

	/**
	 * Regenerates the whole config file from the current classes array, so rerun it after adding a
	 * model class or changing persisted fields, or the file no longer matches the entities.
	 * writeConfigFile declares checked SQL and IO exceptions, and throws Exception lets either end
	 * the program with a stack trace.
	 */
	public static void main(String[] args) throws Exception {
		writeConfigFile(CONFIG_FILE, classes);
	}
}
