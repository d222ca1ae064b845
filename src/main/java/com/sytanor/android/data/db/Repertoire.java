/*
 * Maps one ORMLite row of a cinema repertoire: the showtimes of one film in one cinema on one day,
 * with a bit mask of screening attributes and optional dubbing, subtitle and note data.
 * getSeancesHours and getSeanceTypeInfo turn the stored values into display text, the second using
 * localized labels from the application's resources, while isPremiere and isBeforePremiere each
 * test a single bit of attributes.
 */
package com.sytanor.android.data.db;

import android.content.res.Resources;
import android.text.TextUtils;

import com.sytanor.android.Sytanor;
import com.sytanor.android.R;
import com.sytanor.android.data.SimpleTime;
import com.sytanor.android.data.db.cache.CacheHintRepertoire;
import com.sytanor.android.data.db.cache.CachedEntity;
import com.sytanor.android.util.StringUtil;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.LinkedList;
import java.util.List;

@DatabaseTable(tableName = Repertoire.TABLE_NAME)
public final class Repertoire extends CachedEntity.StringImplWithAutoId<CacheHintRepertoire> {
	/**
	 * Queries elsewhere can use these constants to refer to the same column names the field
	 * annotations use.
	 */
	public final static String TABLE_NAME = "repertoire";
	public final static String FILM_ID = "filmId";
	public final static String CINEMA_ID = "cinemaId";
	public final static String DAY = "day";
	public final static String SHOWTIMES = "showtimes";
	public final static String ATTRIBUTES = "attributes";
	public final static String DUBBING_LOCALE = "dubbingLocale";
	public final static String SUBTITLES_LOCALE = "subtitlesLocale";
	public final static String IS_PREMIERE = "isPremiere";
	public final static String NOTES = "notes";

	/**
	 * Each ATTR_ constant is a distinct single bit, so several can be combined in attributes with
	 * | and tested with &, e.g. ATTR_3D | ATTR_FOR_KIDS marks a 3D screening for kids.
	 */
	public static final int ATTR_SLIDESHOW = 8;
	public static final int ATTR_FOR_KIDS = 16;
	public static final int ATTR_FOR_MOTHERS_WITH_CHILDREN = 32;
	public static final int ATTR_BEFORE_PREMIERE = 4;
	public static final int ATTR_PREMIERE = 2;
	public static final int ATTR_FOR_GROUPS = 64;
	public static final int ATTR_FOR_SCHOOL_GROUPS = 128;
	public static final int ATTR_HIGH_HEELS = 256;
	public static final int ATTR_CONCERT = 512;
	public static final int ATTR_FREE_ENTRANCE = 1024;
	public static final int ATTR_CLOSED_SEANCE = 2048;
	public static final int ATTR_PRESS = 4096;
	public static final int ATTR_VOICE_OVER = 8192;
	public static final int ATTR_MULTI_FILM = 16384;

	public static final int ATTR_2D = 0x01000000;
	public static final int ATTR_3D = 0x02000000;
	public static final int ATTR_5D = 0x04000000;
	
	public static final int ATTR_ANALOG_35MM = 0x08000000;
	public static final int ATTR_DIGITAL = 0x10000000;

	public static final int ATTR_FESTIVAL = 0x20000000;
	public static final int ATTR_FESTIVAL_PREMIERE = 0x40000000;
	/**
	 * This is the int sign bit, so an attributes value that contains it is negative; tests with &
	 * still work as usual.
	 */
	public static final int ATTR_FESTIVAL_BEFORE_PREMIERE = 0x80000000;


	public static final int ATTR_MULTI_2_PREMIERE = 0x00008000;
	public static final int ATTR_MULTI_2_BEFORE_PREMIERE = 0x00010000;
	public static final int ATTR_MULTI_3_PREMIERE = 0x00020000;
	public static final int ATTR_MULTI_3_BEFORE_PREMIERE = 0x00040000;
	public static final int ATTR_MULTI_4_PREMIERE = 0x00080000;
	public static final int ATTR_MULTI_4_BEFORE_PREMIERE = 0x00100000;
	public static final int ATTR_MULTI_5_PREMIERE = 0x00200000;
	public static final int ATTR_MULTI_5_BEFORE_PREMIERE = 0x00400000;
	
	public static final int ATTR_OTHER_FILM = 0x00800000;

	@DatabaseField(canBeNull = false, columnName = CINEMA_ID)
	public long cinemaId;

	@DatabaseField(canBeNull = false, columnName = FILM_ID)
	public long filmId;

	@DatabaseField(canBeNull = false, columnName = DAY)
	public int day;

	/**
	 * Stored as one serialized value, so the whole array is read and written together.
	 */
	@DatabaseField(canBeNull = false, columnName = SHOWTIMES, dataType = DataType.SERIALIZABLE)
	public SimpleTime[] showtimes;

	@DatabaseField(columnName = DUBBING_LOCALE)
	public String dubbingLocale;

	@DatabaseField(columnName = SUBTITLES_LOCALE)
	public String subtitlesLocale;

	/**
	 * Holds a combination of ATTR_ flags; 0 means no attribute is set.
	 */
	@DatabaseField(columnName = ATTRIBUTES)
	public int attributes;

	/**
	 * Persisted separately from the ATTR_PREMIERE bit; the isPremiere() method reads the bit, not
	 * this column.
	 */
	@DatabaseField(columnName = IS_PREMIERE)
	public boolean isPremiere;
	
	@DatabaseField(columnName = NOTES)
	public String notes;
	
	public Repertoire() {
		
	}

	public String getSeancesHours() {
		// Joins each time's string form and ends with a full stop, so two times give "a, b."; an
		// empty array gives an empty string rather than a lone ".".
		return showtimes.length > 0 ? TextUtils.join(", ", showtimes) + "." : "";
	}
	
	public String getSeanceTypeInfo() {
		// Parts are added in a fixed order (2D, 3D, notes, dubbing, subtitles), and with none
		// present the result is an empty string.
		List<String> desc = new LinkedList<String>();
		Resources res = Sytanor.getApp().getResources();
		
		if ((attributes & ATTR_2D) != 0) {
			desc.add(res.getString(R.string.cinema_seance_2d));
		}
		if ((attributes & ATTR_3D) != 0) {
			desc.add(res.getString(R.string.cinema_seance_3d));
		}
		if (StringUtil.hasText(notes)) {
			desc.add(notes);
		}
		// Only presence matters here: the locale value itself is not shown, just a generic dubbing
		// label.
		if (dubbingLocale != null){
			desc.add(res.getString(R.string.cinema_seance_dubbing));
		}
		if (subtitlesLocale != null){
			desc.add(res.getString(R.string.cinema_seance_subtitles));
		}
		return TextUtils.join(", ", desc);
	}
	
	public boolean isBeforePremiere() {
		return (attributes & ATTR_BEFORE_PREMIERE) != 0;
	}
	
	/**
	 * Reads the ATTR_PREMIERE bit of attributes; the isPremiere column is not consulted.
	 */
	public boolean isPremiere() {
		return (attributes & ATTR_PREMIERE) != 0;
	}
}
