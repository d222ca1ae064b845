/*
 * Shows a film's text description with the film title in the bar. onCreate requires a FILM_ID
 * extra and shows a closing dialog when it is absent. Otherwise it reads the stored title and
 * description from the database, then starts an API load of GetFilmDescription; each update from
 * that load reads the description from the database again. The title uses task id 1 and the
 * description id 0, and onDestroy stops the load.
 */
package com.sytanor.android.cinema;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.activity.ApiLoadHelperWithMessage;
import com.sytanor.android.api.methods.get.GetFilmDescription;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.util.RepertoireUtil;

import java.sql.SQLException;

public class FilmDescriptionActivity extends SytanorCommonMenuActivity {
	private static final String msgClose = "This activity requires film id!";

	private static final int msgLoading = R.string.dialog_loading_description;

	long filmId;
	
	TextView vDescription;

	/**
	 * prepareMethods reads the filmId field, so the field must be set before start() is called.
	 */
	final ApiLoadHelperWithMessage loadHelper = new ApiLoadHelperWithMessage() {
		public void onMethodUpdated(ApiMethodCall<?> m) {
			displayDescription();
		}

		protected ApiMethodCall<?>[] prepareMethods() {
			return new ApiMethodCall[] { new GetFilmDescription(filmId) };
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();

		// -1 is the absent-extra sentinel; the field is assigned because both queries and the API
		// call read it.
		long filmId = getIntent().getLongExtra("com.sytanor.android.extra.FILM_ID", -1);
		if (filmId == -1) {
			showBeforeCloseDialog(msgClose);
		} else {
			if (filmId != this.filmId) {
				this.filmId = filmId;				
			}
			displayFilmTitle();
			// Shows whatever description is already stored while the API load runs.
			displayDescription();
			loadHelper.start(this, getString(msgLoading));
		}
	}

	@Override
	protected void onDestroy() {
		loadHelper.stop();
		super.onDestroy();
	}

	void displayFilmTitle() {
		runManagedTask(1, new FwOrmliteTask<String>() {
			@Override
			public String runQuery(FwOrmLiteHelper helper) throws SQLException {
				return RepertoireUtil.getFilmTitleById(helper, filmId);
			}

			public void afterQuery(String result) {
				setBarTitle(result);
			}
		});
	}

	void displayDescription() {
		// Reuses task id 0 on every update from the load.
		runManagedTask(0, new FwOrmliteTask<String>() {
			@Override
			public String runQuery(FwOrmLiteHelper helper) throws SQLException {
				return RepertoireUtil.getFilmDescription(helper, filmId);
			}

			public void afterQuery(String result) {
				// A null description hides the view; any other string, including an empty one,
				// makes it visible.
				if (result == null) {
					vDescription.setText("");
					vDescription.setVisibility(View.GONE);
				} else {
					vDescription.setText(result);
					vDescription.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	public void setBarTitle(CharSequence filmTitle) {
		// Null or empty titles give the plain label, so initUI's null call shows that label until
		// the stored title arrives.
		super.setBarTitle(TextUtils.isEmpty(filmTitle) ? getString(R.string.film_description) : getString(
				R.string.film_description_with_title, filmTitle));
	}

	private void initUI() {
		setContentView(R.layout.film_description_activity);
		vDescription = (TextView) findViewById(R.id.filmDescription);
		setBarTitle(null);
	}
}
