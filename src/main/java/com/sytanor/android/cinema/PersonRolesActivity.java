/*
 * Shows a person's role summary as profession counts split into films, serials and games, each
 * section under its own header in one merged list. onCreate reads the person id extra and shows a
 * closing dialog when it is missing. Otherwise it starts two managed database tasks, one for the
 * person and one for the counts, which draw local data right away. loadHelper then runs
 * GetPersonInfoFull and GetPersonProfessionCounts, and when either method updates, the matching
 * task runs again to redraw. onDestroy stops loadHelper.
 */
package com.sytanor.android.cinema;

import android.os.Bundle;
import android.widget.ListView;

import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.activity.ApiLoadHelperWithMessage;
import com.sytanor.android.api.methods.get.GetPersonInfoFull;
import com.sytanor.android.api.methods.get.GetPersonProfessionCounts;
import com.sytanor.android.cinema.adapter.PersonRolesSummaryAdapter;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.common.adapter.MergedAdapter;
import com.sytanor.android.common.adapter.SingleTextHeaderViewWrappedAdapter;
import com.sytanor.android.data.FilmType;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.Person;
import com.sytanor.android.data.db.PersonProfessionCount;
import com.sytanor.android.util.RepertoireUtil;

import java.sql.SQLException;
import java.util.List;

/**
 *
 * This activity displays brief movie roles summary for a person.
 *
 */

public class PersonRolesActivity extends SytanorCommonMenuActivity {

	/**
	 * Passed to showBeforeCloseDialog when the intent has no person id.
	 */
	static final String msgClose = "This activity requires person id!";
	static final int msgLoading = R.string.dialog_loading_roles_summary;

	private long personId;
	private Person person;

	/**
	 * Sections 0, 1 and 2 match the film-type argument given to getPersonProfessionCounts and
	 * FilmType.getDescription.
	 */
	final PersonRolesSummaryAdapter filmRolesAdapter = new PersonRolesSummaryAdapter();
	final PersonRolesSummaryAdapter serialRolesAdapter = new PersonRolesSummaryAdapter();
	final PersonRolesSummaryAdapter gameRolesAdapter = new PersonRolesSummaryAdapter();

	/**
	 * Sections appear in constructor order: films, serials, games. Each is wrapped with a header
	 * view built from the subhead layout.
	 */
	@SuppressWarnings("unchecked")
	final MergedAdapter adapter = new MergedAdapter.SharedViewTypesImpl(
			new SingleTextHeaderViewWrappedAdapter(
					R.layout.base_text_list_subhead,
					filmRolesAdapter,
					FilmType.getDescription(0, 2)),
			new SingleTextHeaderViewWrappedAdapter(
					R.layout.base_text_list_subhead,
					serialRolesAdapter,
					FilmType.getDescription(1, 2)),
			new SingleTextHeaderViewWrappedAdapter(
					R.layout.base_text_list_subhead,
					gameRolesAdapter,
					FilmType.getDescription(2, 2)));

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();

		// -1 marks a missing extra. No task or load is started for it.
		long personId = getIntent().getLongExtra("com.sytanor.android.extra.PERSON_ID", -1);
		if (personId == -1) {
			showBeforeCloseDialog(msgClose);
		} else {
			if (this.personId != personId) {
				this.personId = personId;
			}

			displayPerson();
			displayPersonRoles();
			// Started after both local tasks are queued, so cached data is shown while the server
			// refresh runs under the loading message.
			loadHelper.start(this, getString(msgLoading));
		}
	}

	@Override
	protected void onDestroy() {
		// Stopped before super.onDestroy so that server updates no longer rerun tasks for a
		// closing activity.
		loadHelper.stop();
		super.onDestroy();
	}

	void displayPerson() {
		// Task id 0. It reruns whenever getPersonInfoFull reports an update.
		runManagedTask(0, new FwOrmliteTask<Person>() {
			@Override
			public Person runQuery(FwOrmLiteHelper helper) throws SQLException {
				return RepertoireUtil.getPersonById(helper, personId);
			}

			@Override
			public void afterQuery(Person result) {
				person = result;
				// Goes through the setBarTitle override below, which wraps the name in the summary
				// title string.
				setBarTitle(person.name);
			}
		});
	}

	void displayPersonRoles() {
		runManagedTask(1, new FwOrmliteTask<List<PersonProfessionCount>[]>() {
			@SuppressWarnings("unchecked")
			@Override
			public List<PersonProfessionCount>[] runQuery(FwOrmLiteHelper helper)
					throws SQLException {
				// The roles task can finish before displayPerson, so it loads the person itself;
				// afterQuery needs person.sex.
				if (person == null) {
					person = RepertoireUtil.getPersonById(helper, personId);
				}
				final List<PersonProfessionCount> filmRoles = RepertoireUtil
						.getPersonProfessionCounts(helper, personId, 0);
				final List<PersonProfessionCount> serialRoles = RepertoireUtil
						.getPersonProfessionCounts(helper, personId, 1);
				final List<PersonProfessionCount> gameRoles = RepertoireUtil
						.getPersonProfessionCounts(helper, personId, 2);
				// The array order must match the indexes read in afterQuery: 0 films, 1 serials, 2
				// games.
				return new List[] {
						filmRoles,
						serialRoles,
						gameRoles };
			}

			@Override
			public void afterQuery(List<PersonProfessionCount>[] result) {
				List<PersonProfessionCount> filmRoles = null, serialRoles = null, gameRoles = null;
				// A null result leaves all three lists null, so swapData(null) empties every
				// section.
				if (result != null) {
					filmRoles = result[0];
					serialRoles = result[1];
					gameRoles = result[2];
				}

				// update data
				filmRolesAdapter.setSex(person.sex);
				serialRolesAdapter.setSex(person.sex);
				gameRolesAdapter.setSex(person.sex);

				// Sex is set on every adapter before the data swap, so the rows built from the new
				// lists already use it.
				filmRolesAdapter.swapData(filmRoles);
				serialRolesAdapter.swapData(serialRoles);
				gameRolesAdapter.swapData(gameRoles);
				// The merged adapter is notified explicitly because initUI calls
				// observeChildAdapters(false).
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void setBarTitle(CharSequence person) {
		// Every caller passes only the person's name; the name is formatted here into
		// R.string.person_roles_summary_title.
		super.setBarTitle(getString(R.string.person_roles_summary_title, person));
	}

	final ApiLoadHelperWithMessage loadHelper = new ApiLoadHelperWithMessage() {
		@Override
		public void onMethodUpdated(ApiMethodCall<?> method) {
			final String methodName = method.getMethodName();
			// The method name picks which local task reruns; other names are ignored.
			if ("getPersonProfessionCounts".equals(methodName)) {
				displayPersonRoles();
			} else if ("getPersonInfoFull".equals(methodName)) {
				displayPerson();
			}
		}

		@Override
		protected ApiMethodCall<?>[] prepareMethods() {
			return new ApiMethodCall[] {
					new GetPersonInfoFull(personId),
					new GetPersonProfessionCounts(personId) };
		}
	};

	void initUI() {
		setContentView(R.layout.common_base_list_activity);

		final ListView vList = (ListView) findViewById(R.id.listView);

		// Child changes are not observed, so afterQuery notifies the merged adapter by hand after
		// swapping data.
		adapter.observeChildAdapters(false);
		vList.setAdapter(adapter);
	}

}
