/*
 * Adapts the enlarged gallery to person images: the gallery base calls these overrides to read
 * each image's other persons' names, photo sources and film title, and to load the image list from
 * the database.
 */
package com.sytanor.android.common;

import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.db.PersonImage;
import com.sytanor.android.util.RepertoireUtil;

import java.sql.SQLException;
import java.util.List;

/**
 * Enlarged gallery activity
 */
public class PersonEnlargedGalleryActivity extends EnlargedGalleryActivity<PersonImage> {

	@Override
	protected String[] getPersonsNames(PersonImage img) {
		return img.otherPersonsNames;
	}

	@Override
	protected String[] getPhotoSources(PersonImage img) {
		return img.photoSources;
	}

	@Override
	protected String getFilmTitle(PersonImage img) {
		return img.filmTitle;
	}

	@Override
	protected List<PersonImage> getEntities(FwOrmLiteHelper helper) throws SQLException {
		// identifier is not declared here and comes from the gallery base; it selects whose images
		// are loaded, and database errors propagate as SQLException.
		return RepertoireUtil.getPersonImages(helper, identifier);
	}
}
