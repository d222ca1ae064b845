/*
 * Maps the news table, one article per row keyed by newsId. The row stores the title, lead,
 * content, source and author arrays, publication time, image URL and comment count. As an
 * ImageHolder, it derives numbered image paths from newsImageUrl through StringUtil, and it
 * exposes newsId as the Long id that the cache layer expects from CacheHint. Title, content,
 * publication time and image URL are required columns, while lead, source and author may be null.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.data.ImageHolder;
import com.sytanor.android.data.db.cache.CacheHint;
import com.sytanor.android.util.StringUtil;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = News.TABLE_NAME)
public class News extends CacheHint<Long> implements ImageHolder {

	public final static String TABLE_NAME = "news";

	public final static String NEWS_ID = "newsId";
	public final static String TITLE = "title";
	public final static String LEAD = "lead";
	public final static String CONTENT = "content";
	public final static String SOURCE = "source";
	public final static String AUTHOR = "author";
	public final static String PUBLICATION_TIME = "publicationTime";
	public final static String NEWS_IMAGE_URL = "newsImageUrl";
	public final static String COMMENTS_COUNT = "commentsCount";
	public final static String CACHE_ID = "cacheId";

	/**
	 * The primary key; getId and setId read and write it as a Long.
	 */
	@DatabaseField(id = true, columnName = NEWS_ID, canBeNull = false)
	public long newsId;

	@DatabaseField(columnName = TITLE, canBeNull = false)
	public String title;

	@DatabaseField(columnName = LEAD, canBeNull = true)
	public String lead;

	@DatabaseField(columnName = CONTENT, canBeNull = false)
	public String content;

	/**
	 * source and author are stored as serialized Java arrays and may be null.
	 */
	@DatabaseField(canBeNull = true, dataType = DataType.SERIALIZABLE, columnName = SOURCE)
	public String[] source;

	@DatabaseField(canBeNull = true, dataType = DataType.SERIALIZABLE, columnName = AUTHOR)
	public String[] author;

	/**
	 * A required column, so each stored article has a publication Date.
	 */
	@DatabaseField(columnName = PUBLICATION_TIME, canBeNull = false)
	public Date publicationTime;

	/**
	 * Required, because both getImagePath variants derive their result from it.
	 */
	@DatabaseField(columnName = NEWS_IMAGE_URL, canBeNull = false)
	public String newsImageUrl;

	@DatabaseField(columnName = COMMENTS_COUNT, canBeNull = true)
	public int commentsCount;

	@Override
	public Long getId() {
		return newsId;
	}

	@Override
	public void setId(Long id) {
		this.newsId = id;
	}

	@Override
	public String getImagePath() {
		// The no-argument form is the same as getImagePath(9), rather than returning the raw URL
		// as other ImageHolder classes do.
		return StringUtil.getImagePath(newsImageUrl, 9);
	}

	@Override
	public String getImagePath(int number) {
		// Delegates to StringUtil with the requested number.
		return StringUtil.getImagePath(newsImageUrl, number);
	}

	@Override
	public String getUrlPrefix() {
		// Returns the column-name constant "newsImageUrl" as the prefix key.
		return NEWS_IMAGE_URL;
	}
}
