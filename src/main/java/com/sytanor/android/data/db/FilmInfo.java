/*
 * Maps one row of the filmInfo table to a film's detail record through ORMLite annotations. The
 * row is keyed by filmId, which getId and setId expose to the cache layer as the Long id of
 * CacheHint. The String constants are used as the column names in each @DatabaseField. Two helpers
 * turn stored values into display text: getGenresInfo joins the serialized genre array, and
 * getPremieresInfo formats the country and world premiere dates through the application's string
 * resources.
 */
package com.sytanor.android.data.db;

import android.content.res.Resources;
import android.text.TextUtils;

import com.sytanor.android.Sytanor;
import com.sytanor.android.R;
import com.sytanor.android.data.SimpleDate;
import com.sytanor.android.data.db.cache.CacheHint;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Data transfer object.
 */
@DatabaseTable(tableName = FilmInfo.TABLE_NAME)
public class FilmInfo extends CacheHint<Long> {

	public final static String TABLE_NAME = "filmInfo";

	//@Formatter:off
	public final static String FILM_ID = "filmId";
	public final static String AGE_RESTRICTION = "ageRestriction";
	public final static String COMMENTS_COUNT = "commentsCount";
	public final static String COUNTRIES_STRING = "countriesString";
	public final static String EPISODES_COUNT = "episodesCount";
	public final static String GENRES = "genres";
	public final static String HAS_DESCRIPTION = "hasDescription";
	public final static String HAS_REVIEW = "hasReview";
	public final static String ORIGINAL_TITLE = "originalTitle";
	public final static String PREMIERE_COUNTRY = "premiereCountry";
	public final static String PREMIERE_COUNTRY_PUBLIC = "premiereCountryPublic";
	public final static String PREMIERE_WORLD = "premiereWorld";
	public final static String PREMIERE_WORLD_PUBLIC = "premiereWorldPublic";
	public final static String SEASONS_COUNT = "seasonsCount";
	public final static String SYNOPSIS = "synopsis";
	public final static String FORUM_URL = "forumUrl";
	public final static String FILM_TYPE = "filmType";
	public final static String VIDEO_URL = "videoUrl";
	public final static String VIDEO_HD_URL = "videoHDUrl";
	public final static String VIDEO_480P_URL = "video480pUrl";
	public final static String VIDEO_IMAGE_URL = "videoImageUrl";
	public final static String RECOMMENDS = "recommends";
	//@Formatter:on

	@DatabaseField(id = true, columnName = FILM_ID)
	public long filmId;

	@DatabaseField(columnName = AGE_RESTRICTION)
	public Integer ageRestriction;

	/**
	 * The primitive counters and flags are declared non-null with a schema default (0 or false),
	 * so the column always holds a value that fits the int or boolean field.
	 */
	@DatabaseField(columnName = COMMENTS_COUNT, defaultValue = "0", canBeNull = false)
	public int commentsCount;

	@DatabaseField(columnName = COUNTRIES_STRING)
	public String countriesString;

	@DatabaseField(columnName = EPISODES_COUNT, defaultValue = "0", canBeNull = false)
	public int episodesCount;

	@DatabaseField(columnName = SEASONS_COUNT, defaultValue = "0", canBeNull = false)
	public int seasonsCount;

	/**
	 * Stored by ORMLite as a serialized Java array rather than a text column; it may be null, and
	 * getGenresInfo turns null into an empty string.
	 */
	@DatabaseField(columnName = GENRES, dataType = DataType.SERIALIZABLE)
	public String[] genres;

	@DatabaseField(columnName = HAS_DESCRIPTION, defaultValue = "false", canBeNull = false)
	public boolean hasDescription;

	@DatabaseField(columnName = HAS_REVIEW, defaultValue = "false", canBeNull = false)
	public boolean hasReview;

	@DatabaseField(columnName = ORIGINAL_TITLE)
	public String originalTitle;

	/**
	 * The premiere fields are nullable Integer values; getPremieresInfo skips a null value and
	 * passes a non-null one to the SimpleDate constructor for formatting.
	 */
	@DatabaseField(columnName = PREMIERE_COUNTRY)
	public Integer premiereCountry;

	@DatabaseField(columnName = PREMIERE_COUNTRY_PUBLIC)
	public Integer premiereCountryPublic;

	@DatabaseField(columnName = PREMIERE_WORLD)
	public Integer premiereWorld;

	@DatabaseField(columnName = PREMIERE_WORLD_PUBLIC)
	public Integer premiereWorldPublic;

	@DatabaseField(columnName = SYNOPSIS)
	public String synopsis;

	@DatabaseField(columnName = FORUM_URL)
	public String forumUrl;

	/**
	 * Initialised to 0 to match the column default, so a newly built object and a row inserted
	 * without this column agree.
	 */
	@DatabaseField(columnName = FILM_TYPE, defaultValue = "0", canBeNull = false)
	public int filmType = 0;

	@DatabaseField(columnName = VIDEO_URL)
	public String videoUrl;

	@DatabaseField(columnName = VIDEO_HD_URL)
	public String videoHDUrl;

	@DatabaseField(columnName = VIDEO_480P_URL)
	public String video480pUrl;

	@DatabaseField(columnName = VIDEO_IMAGE_URL)
	public String videoImageUrl;

	@DatabaseField(columnName = RECOMMENDS)
	public boolean recommends;

	@Override
	public Long getId() {
		// The primitive filmId is boxed to Long, so this never returns null.
		return filmId;
	}

	@Override
	public void setId(Long id) {
		// Auto-unboxing means a null id throws NullPointerException here.
		this.filmId = id;
	}

	/**
	 * @return String concatenated genres items or empty string if null.
	 */
	public String getGenresInfo() {
		// For genres {"Drama", "Comedy"} this returns "Drama, Comedy"; an empty array gives "".
		return genres == null ? "" : TextUtils.join(", ", genres);
	}

	/**
	 * @return Value of the field recommends.
	 */
	public boolean isRecommends() {
		return recommends;
	}

	/**
	 * Sets the field recommends.
	 *
	 * @param recommends new value
	 */
	public void setRecommends(boolean recommends) {
		this.recommends = recommends;
	}

	/**
	 * Builds a comma-separated line from the country and world premiere dates, each wrapped in its
	 * own string resource; premiereCountryPublic and premiereWorldPublic are not read.
	 */
	public String getPremieresInfo() {
		Resources res = Sytanor.getApp().getResources();

		StringBuilder b = new StringBuilder();
		// The country premiere always comes first when present.
		if (premiereCountry != null) {
			b.append(res.getString(R.string.film_premierePoland,
					new SimpleDate(premiereCountry).toFormatedString()));
		}

		if (premiereWorld != null) {
			// The separator is added only when the country part was written, so a film with only a
			// world premiere gets no leading ", ".
			if (b.length() > 0) {
				b.append(", ");
			}

			b.append(res.getString(R.string.film_premiereWorld,
					new SimpleDate(premiereWorld).toFormatedString()));
		}

		// Returns an empty string when both premiere fields are null.
		return b.toString();
	}

}
