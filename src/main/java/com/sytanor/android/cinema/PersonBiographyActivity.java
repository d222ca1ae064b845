/*
 * Shows the biography of one person, whose id comes from an intent extra. Name and biography are
 * first shown from the local database. loadHelper then fetches full person info and the biography
 * from the API. Each update reads that item from the database again. Without an id a dialog is
 * shown before closing.
 */
package com.sytanor.android.cinema;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.activity.ApiLoadHelperWithMessage;
import com.sytanor.android.api.methods.get.GetPersonBiography;
import com.sytanor.android.api.methods.get.GetPersonInfoFull;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.common.adapter.FixedViewsAdapter;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.util.RepertoireUtil;

import java.sql.SQLException;

public class PersonBiographyActivity extends SytanorCommonMenuActivity {

	private TextView vBiography;
	private long personId;

	/**
	 * prepareMethods builds both calls from personId, so the field must be set before start.
	 */
	final ApiLoadHelperWithMessage loadHelper = new ApiLoadHelperWithMessage() {

		@Override
		public void onMethodUpdated(ApiMethodCall<?> method) {
			// Each returned method refreshes only its own part of the screen.
			String methodName = method.getMethodName();
			if ("getPersonInfoFull".equals(methodName)) {
				displayPersonName();
			} else if ("getPersonBiography".equals(methodName)) {
				displayBiography();
			}
		}

		@Override
		protected ApiMethodCall<?>[] prepareMethods() {
			return new ApiMethodCall[] {
					new GetPersonInfoFull(personId), new GetPersonBiography(personId)
			};
		};

	};
	final FixedViewsAdapter adapter = new FixedViewsAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();

		// -1 marks a missing extra.
		long personId = getIntent().getLongExtra("com.sytanor.android.extra.PERSON_ID", -1);

		if (personId == -1) {
			showBeforeCloseDialog("This activity requires person id!");
		} else {
			if (this.personId != personId) {
				this.personId = personId;
			}

			displayPersonName();
			displayBiography();
			loadHelper.start(this, getString(R.string.dialog_loading_biography));

		}
	}

	@Override
	protected void onDestroy() {
		// Stops pending API loads along with the activity.
		loadHelper.stop();
		super.onDestroy();
	}

	@Override
	public void setBarTitle(CharSequence title) {
		// An empty title shows just the biography label; otherwise it becomes label, ": ", then
		// the name.
		if (TextUtils.isEmpty(title)) {
			super.setBarTitle(R.string.person_biography);
		} else {
			super.setBarTitle(new StringBuilder(getString(R.string.person_biography)).append(": ").append(title));
		}

	}

	void displayBiography() {

		// Task ids 0 and 1 keep the biography and name queries separate.
		runManagedTask(0, new FwOrmliteTask<String>() {

			@Override
			public String runQuery(FwOrmLiteHelper helper) throws SQLException {
				return RepertoireUtil.getPersonBiography(helper, personId);
			}

			@Override
			public void afterQuery(String result) {
				if (result == null) {
					// No stored biography gives empty text.
					vBiography.setText("");
				} else {
					vBiography.setText(result);
				}
			}
		});
	}

	void displayPersonName() {

		runManagedTask(1, new FwOrmliteTask<String>() {

			@Override
			public String runQuery(FwOrmLiteHelper helper) throws SQLException {
				return RepertoireUtil.getPersonNameById(helper, personId);
			}

			@Override
			public void afterQuery(String result) {
				// A missing name becomes "", which setBarTitle shows as the label alone.
				setBarTitle(result == null ? "" : result);
			}
		});
	}

	private void initUI() {
		setContentView(R.layout.person_biography_activity);
		vBiography = (TextView) findViewById(R.id.personBiography);
	}
}
