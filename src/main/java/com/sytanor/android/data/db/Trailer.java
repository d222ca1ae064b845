package com.sytanor.android.data.db;

import com.sytanor.android.data.db.cache.CachedEntity;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Klasa zwierająca informację na temat trailerów filmu
 */
@DatabaseTable(tableName = Trailer.TABLE_NAME)
public class Trailer extends CachedEntity.StringImplWithAutoId<CacheHintTrailer> implements ListElementEntity {
	/**
	 * Exposes these column names so queries can filter or sort on recommendation or age limit.
	 */
	public static final String COLUMN_RECOMMENDED = "recommended";
	public static final String COLUMN_AGE_RESTRICTION = "ageRestriction";
	
	public final static String TABLE_NAME = "trailer";

    @DatabaseField(canBeNull = false, columnName = "title")
    private String title;

    /**
     * title, creationTime and videoImageUrl are declared not nullable, so the database rejects a
     * row in which any of them is null.
     */
    @DatabaseField(canBeNull = false, columnName = "creationTime")
    private Date creationTime;

    /**
     * A primitive long cannot be null, so a missing film comes back as 0 even though the column
     * allows null.
     */
    @DatabaseField(canBeNull = true, columnName = "filmId")
    private long filmId;

    @DatabaseField(canBeNull = false, columnName = "videoImageUrl")
    private String videoImageUrl;

    /**
     * videoUrl, videoHDUrl and video480pUrl are separate optional columns, and any of them may be
     * null.
     */
    @DatabaseField(columnName = "videoUrl")
    private String videoUrl;

    @DatabaseField(canBeNull = true, columnName = "filmPosterUrl")
    private String filmPosterUrl;
    
	@DatabaseField(columnName = COLUMN_RECOMMENDED)
	private boolean recommended;
	
    @DatabaseField(columnName = "position")
    private int position;
    
    @DatabaseField(columnName = "videoHDUrl")
    private String videoHDUrl;
    
    @DatabaseField(columnName = "video480pUrl")
    private String video480pUrl;
    
    /**
     * A boxed Integer, so a missing age limit stays null instead of turning into 0.
     */
    @DatabaseField(columnName = COLUMN_AGE_RESTRICTION)
    private Integer ageRestriction;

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

    public long getFilmId() {
        return filmId;
    }

    public void setFilmId(long filmId) {
        this.filmId = filmId;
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

    public String getFilmPosterUrl() {
        return filmPosterUrl;
    }

    public void setFilmPosterUrl(String filmPosterUrl) {
        this.filmPosterUrl = filmPosterUrl;
    }
    
	public boolean isRecommended() {
		return recommended;
	}

	public void setRecommended(boolean recommended) {
		this.recommended = recommended;
	}

	/**
	 * Implements ListElementEntity and returns the stored value as is, with no default.
	 */
	@Override
	public int getPosition() {
		return position;
	}
	
	public void setPosition(int position) {
		this.position = position;		
	}

	/**
	 * @return the videoHDUrl
	 */
	public String getVideoHDUrl() {
		return videoHDUrl;
	}

	/**
	 * @param videoHDUrl the videoHDUrl to set
	 */
	public void setVideoHDUrl(String videoHDUrl) {
		this.videoHDUrl = videoHDUrl;
	}

	/**
	 * @return the video480pUrl
	 */
	public String getVideo480pUrl() {
		return video480pUrl;
	}

	/**
	 * @param video480pUrl the video480pUrl to set
	 */
	public void setVideo480pUrl(String video480pUrl) {
		this.video480pUrl = video480pUrl;
	}

	public Integer getAgeRestriction() {
		return ageRestriction;
	}

	public void setAgeRestriction(Integer ageRestriction) {
		this.ageRestriction = ageRestriction;
	}
}
