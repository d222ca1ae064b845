/*
 * Maps one row of the fwVideo table with ORMLite annotations: each annotated field is a column,
 * while the id and cache link come from the generic base typed on CacheHintFwVideo. Fields are
 * filled through setters before a save and read through getters after a query.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.data.db.cache.CachedEntity;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * One of the company's own video productions, stored per category page. Shaped like Trailer.
 */
@DatabaseTable(tableName = FwVideo.TABLE_NAME)
public class FwVideo extends CachedEntity.StringImplWithAutoId<CacheHintFwVideo> implements ListElementEntity {

	public static final String TABLE_NAME = "fwVideo";

	/**
	 * Created NOT NULL, like creationTime and videoImageUrl (as in Trailer).
	 */
	@DatabaseField(canBeNull = false, columnName = "title")
	private String title;

	@DatabaseField(canBeNull = false, columnName = "creationTime")
	private Date creationTime;

	@DatabaseField(canBeNull = false, columnName = "videoImageUrl")
	private String videoImageUrl;

	/**
	 * videoUrl, videoHDUrl and video480pUrl are independent and each may be null.
	 */
	@DatabaseField(columnName = "videoUrl")
	private String videoUrl;

	@DatabaseField(columnName = "videoHDUrl")
	private String videoHDUrl;

	@DatabaseField(columnName = "video480pUrl")
	private String video480pUrl;

	/**
	 * Integer so that "no restriction" is stored as null and stays distinct from 0.
	 */
	@DatabaseField(columnName = "ageRestriction")
	private Integer ageRestriction;

	/**
	 * A primitive int, so a row whose position was never set stores 0; getPosition returns it.
	 */
	@DatabaseField(columnName = COLUMN_POSITION)
	private int position;

	/**
	 * Has no canBeNull flag, so the column accepts null; this class writes category through its
	 * setter only and offers no getter.
	 */
	@DatabaseField(columnName = "category")
	private String category;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Date getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(Date creationTime) {
		this.creationTime = creationTime;
	}

	public String getVideoImageUrl() {
		return videoImageUrl;
	}

	public void setVideoImageUrl(String videoImageUrl) {
		this.videoImageUrl = videoImageUrl;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public String getVideoHDUrl() {
		return videoHDUrl;
	}

	public void setVideoHDUrl(String videoHDUrl) {
		this.videoHDUrl = videoHDUrl;
	}

	public String getVideo480pUrl() {
		return video480pUrl;
	}

	public void setVideo480pUrl(String video480pUrl) {
		this.video480pUrl = video480pUrl;
	}

	public Integer getAgeRestriction() {
		return ageRestriction;
	}

	public void setAgeRestriction(Integer ageRestriction) {
		this.ageRestriction = ageRestriction;
	}

	@Override
	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setCategory(String category) {
		this.category = category;
	}
}
