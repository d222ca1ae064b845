/*
 * Holds a person's profile data with ORMLite column mappings and serves the person's poster as an
 * ImageHolder. The data covers names, a sex code, dates and places kept as strings, average
 * rating, vote count and height. It extends CacheHint keyed by Long, with getId and setId mapping
 * onto personId. The isMale, isFemale and isTeam helpers compare the sex field against three
 * integer codes.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.data.ImageHolder;
import com.sytanor.android.data.db.cache.CacheHint;
import com.sytanor.android.util.StringUtil;
import com.j256.ormlite.field.DatabaseField;

public class Person extends CacheHint<Long> implements ImageHolder {
	
	public static final String TABLE_NAME = "person";
	
	public static final String PERSON_ID = "personId";	
	public static final String NAME = "personName";
	public static final String REALNAME = "realName";
	public static final String SEX = "sex";
	public static final String BIRTHDATE = "birthdate";
	public static final String BIRTHPLACE = "birthplace";
	public static final String DEATHDATE = "deathdate";
	public static final String FILM_KNOWN_FOR = "filmKnownFor";
	public static final String PERSON_POSTER_URL = "posterUrl";
	public static final String AVG_RATE = "avgRate";
	public static final String HAS_BIOGRAPHY = "hasBiography";
	public static final String VOTES_COUNT = "votesCount";
	public static final String HEIGHT = "height";
	
	/**
	 * Codes expected in the sex column. Any other non-null value makes all three helpers return
	 * false.
	 */
	public static final int SEX_FEMALE = 1;	
	public static final int SEX_MALE = 2;	
	public static final int SEX_TEAM = 3;	
	
	@DatabaseField(id = true, columnName = PERSON_ID)
	public long personId;
	
	@DatabaseField(canBeNull = false, columnName = NAME)
	public String name;
	
	@DatabaseField(columnName = REALNAME)
	public String realName;
	
	@DatabaseField(columnName = SEX)
	public Integer sex;
	
	@DatabaseField(columnName = BIRTHDATE)
	public String birthDate;
	
	@DatabaseField(columnName = BIRTHPLACE)
	public String birthPlace;
	
	@DatabaseField(columnName = DEATHDATE)
	public String deathDate;
	
	@DatabaseField(columnName = FILM_KNOWN_FOR)
	public Long filmKnownFor;
	
	@DatabaseField(columnName = PERSON_POSTER_URL)
	public String imagePath;
	
	/**
	 * These three are not-null columns with declared defaults of 0, false and 0 respectively.
	 */
	@DatabaseField(canBeNull = false, columnName = AVG_RATE, defaultValue = "0")
	public double avgRate;
	
	@DatabaseField(canBeNull = false, columnName = HAS_BIOGRAPHY, defaultValue = "false")
	public boolean hasBiography;
	
	@DatabaseField(canBeNull = false, columnName = VOTES_COUNT, defaultValue = "0")
	public int votesCount;
	
	@DatabaseField(columnName = HEIGHT)
	public Integer height;
	
	@Override
	public Long getId() {
		return personId;
	}

	@Override
	public void setId(Long id) {
		this.personId = id;
	}

	@Override
	public String getImagePath() {
		return imagePath;
	}

	@Override
	public String getImagePath(int size) {
		return StringUtil.getImagePath(imagePath, size);
	}

	@Override
	public String getUrlPrefix() {
		return "personImageUrl";
	}
	
	public boolean isMale() {
		// Compares after unboxing sex, so sex must be set before any of these three helpers is
		// called.
		return sex == Person.SEX_MALE;
	}
	
	public boolean isFemale() {
		return sex == Person.SEX_FEMALE;
	}
	
	public boolean isTeam() {
		return sex == Person.SEX_TEAM;
	}

}
