package com.sytanor.android.data.db;

import com.sytanor.android.data.db.cache.CachedEntity;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Category of the company's own video productions. Passed between screens as an Intent extra,
 * hence Serializable; the inherited _id and cacheId are not serialized.
 */
@DatabaseTable(tableName = VideoCategory.TABLE_NAME)
public class VideoCategory extends CachedEntity.StringImplWithAutoId<CacheHintVideoCategory> implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String TABLE_NAME = "videoCategory";

	@DatabaseField(columnName = "categoryId")
	private String categoryId;

	@DatabaseField(columnName = "name")
	private String name;

	@DatabaseField(columnName = "description")
	private String description;

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
