/*
 * Fills the generic enlarged image gallery with film images: the list comes from the repertoire
 * lookup keyed by the inherited identifier, and each image supplies its own person names and photo
 * sources.
 */
package com.sytanor.android.common;

import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.db.FilmImage;
import com.sytanor.android.util.RepertoireUtil;

import java.sql.SQLException;
import java.util.List;

public class FilmEnlargedGalleryActivity extends EnlargedGalleryActivity<FilmImage> {

	@Override
	protected List<FilmImage> getEntities(FwOrmLiteHelper dbHelper) throws SQLException {
		return RepertoireUtil.getFilmImages(dbHelper, identifier);
	}

	@Override
	protected String[] getPersonsNames(FilmImage image) {
		return image.personsNames;
	}

	@Override
	protected String[] getPhotoSources(FilmImage image) {
		return image.photoSources;
	}

	@Override
	protected String getFilmTitle(FilmImage image) {
		// Film images carry no separate title here, so null is returned for every image.
		return null;
	}
}
