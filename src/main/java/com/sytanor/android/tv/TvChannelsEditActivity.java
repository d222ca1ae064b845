/*
 * Lets the user mark TV channels as favorites and sends only what changed to the server.
 * displayChannels loads all channels and the current favorite ids off the main thread, with
 * favorites sorted first. It keeps the loaded ids as the starting state and copies them into
 * favChannelIds, which the row callbacks onAdd and onRemove then change. exitSave compares the two
 * lists and doSaveChannelsEdit posts add and/or remove calls as one group. The activity finishes
 * with RESULT_OK only if no call fails, and otherwise offers a retry; lastSaveAction holds the
 * running request so that cancelling the dialog or destroying the activity can stop it.
 */
package com.sytanor.android.tv;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodGroupCallback;
import com.sytanor.android.api.connection.CancellableAction;
import com.sytanor.android.api.methods.post.AddUserFavoriteChannels;
import com.sytanor.android.api.methods.post.RemoveUserFavoriteChannels;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.common.RetryDialogListener;
import com.sytanor.android.common.adapter.EntityListAdapter;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.TvChannel;
import com.sytanor.android.tv.view.TvChannelEditItem;
import com.sytanor.android.util.TvUtil;
import com.sytanor.android.util.UserDataUtil;

import java.sql.SQLException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * Update user's tv channels list.
 *
 */
public class TvChannelsEditActivity extends SytanorCommonMenuActivity implements View.OnClickListener,
		DialogInterface.OnCancelListener, TvChannelEditItem.OnChannelEditListener {

	private static int saveMessage = R.string.dialog_saving_channel_update;

	/**
	 * Ids of the channels currently marked as favorites. getView reads it to set each row's state,
	 * and onAdd and onRemove change it.
	 */
	final List<Long> favChannelIds = new ArrayList<Long>();
	final EntityListAdapter<TvChannel> adapter = new EntityListAdapter<TvChannel>() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TvChannelEditItem view;
			if (convertView == null) {
				view = TvChannelEditItem.inflateInstance(parent);
				view.setOnChannelEditListener(TvChannelsEditActivity.this);
			} else
				view = (TvChannelEditItem) convertView;

			TvChannel item = getItem(position);
			view.setChannel(item);
			view.setFavorite(favChannelIds.indexOf(item.getId()) != -1, false);
			return view;
		}
	};
	/**
	 * Stays null until the load completes. exitSave does nothing while it is null, so pressing
	 * save before the data arrives is ignored.
	 */
	List<Long> favChannelIdsBeforeEdit;
	CancellableAction lastSaveAction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initUI();
		displayChannels();
	}

	@Override
	public void onDestroy() {
		maybeCancelLastSaveAction();
		super.onDestroy();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		maybeCancelLastSaveAction();
	}

	@Override
	public void onAdd(long channelId) {
		favChannelIds.add(channelId);
	}

	@Override
	public void onRemove(long channelId) {
		// The argument is a primitive long, which cannot narrow to int, so this calls
		// remove(Object) with a boxed Long. It deletes the first matching id by value, not the
		// element at an index.
		favChannelIds.remove(channelId);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancelButton:
			exitCancel();
			break;

		case R.id.saveButton:
			exitSave();
			break;
		}
	}

	public void exitSave() {

		if (favChannelIdsBeforeEdit == null)
			return;

		// Duplicate ids collapse in these sets, so an id added twice is sent only once.
		HashSet<Long> removeChannelIds = new HashSet<Long>();
		HashSet<Long> addChannelIds = new HashSet<Long>(favChannelIds);

		// Each starting id still present is dropped from the add set; the rest go to the remove
		// set. For example, with before {1,2} and now {2,3}, 2 is dropped, 1 goes to remove, and
		// the add set ends as {3}.
		for (long channelId : favChannelIdsBeforeEdit) {
			if (!addChannelIds.remove(channelId)) {
				removeChannelIds.add(channelId);
			}
		}

		// If nothing changed, no request is sent and the screen closes as a cancel.
		if (addChannelIds.size() > 0 || removeChannelIds.size() > 0)
			doSaveChannelsEdit(removeChannelIds, addChannelIds);
		else
			exitCancel();
	}

	public void exitCancel() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	void initUI() {
		setContentView(R.layout.tv_channels_edit_activity);
		setBarTitle(R.string.tv_channels_edit_bar_title);

		ListView vList = (ListView) findViewById(R.id.listView);
		vList.setAdapter(adapter);

		findViewById(R.id.saveButton).setOnClickListener(this);
		findViewById(R.id.cancelButton).setOnClickListener(this);
	}

	void displayChannels() {
		runManagedTask(0, new FwOrmliteTask<Pair<List<TvChannel>, List<Long>>>() {

			@Override
			public Pair<List<TvChannel>, List<Long>> runQuery(FwOrmLiteHelper helper) throws SQLException {
				List<TvChannel> allChannels = TvUtil.getAllTvChannels();
				List<Long> favChannelIds = UserDataUtil.getCurrentUserFavoriteTvChannelIds();

				// Collections.sort is stable, so favorites come first and both groups keep the
				// order in which getAllTvChannels returned them.
				Collections.sort(allChannels, new FavChannelsInFront(favChannelIds));

				return new Pair<List<TvChannel>, List<Long>>(allChannels, favChannelIds);
			}

			@Override
			public void afterQuery(Pair<List<TvChannel>, List<Long>> result) {
				// State is reset before the result is applied. A null result empties the list and
				// leaves favChannelIdsBeforeEdit null, which disables saving.
				favChannelIdsBeforeEdit = null;
				List<TvChannel> allChannels = null;
				favChannelIds.clear();

				if (result != null) {
					allChannels = result.first;
					favChannelIdsBeforeEdit = result.second;
					// This is a separate copy, so edits never touch the starting ids that exitSave
					// compares against.
					favChannelIds.addAll(favChannelIdsBeforeEdit);
				}

				adapter.swapData(allChannels);
			}
		});
	}

	void maybeCancelLastSaveAction() {
		if (lastSaveAction != null) {
			// Only a request that is still running is cancelled; the reference is cleared in every
			// case.
			if (lastSaveAction.isNotDead())
				lastSaveAction.cancel();

			lastSaveAction = null;
		}
	}

	void doSaveChannelsEdit(final HashSet<Long> removeChannelIds, final HashSet<Long> addChannelIds) {

		// Only a non-empty set produces a call, so the group holds one or two methods.
		ArrayList<ApiMethodCall<?>> methods = new ArrayList<ApiMethodCall<?>>();
		if (addChannelIds.size() > 0)
			methods.add(new AddUserFavoriteChannels(addChannelIds));

		if (removeChannelIds.size() > 0)
			methods.add(new RemoveUserFavoriteChannels(removeChannelIds));

		// The group callback is given the number of calls, and onAllReturned receives them split
		// into successes and failures.
		ApiMethodCall.addCommonCallbackBeforeExecute(new ApiMethodGroupCallback(this, methods.size()) {

			@Override
			public void onAllReturned(ApiMethodCall<?>[] successMethods, ApiMethodCall<?>[] failureMethods) {
				lastSaveAction = null;
				clearLoadingDialog();
				if (failureMethods.length == 0) {
					setResult(Activity.RESULT_OK);
					finish();
				} else
					showRetryLoadDialog(new RetryDialogListener() {

						@Override
						protected void onRetryClick() {
							// Retry reuses the same two sets, so it posts every call again,
							// including one that already succeeded.
							doSaveChannelsEdit(removeChannelIds, addChannelIds);
						}
					}, failureMethods);
			}
		}, methods);

		// This activity is passed as the dialog's cancel listener, so cancelling the dialog runs
		// onCancel, which stops the request.
		showLoadingDialog(getString(saveMessage), TvChannelsEditActivity.this);

		lastSaveAction = getApiServiceConnection().sendMethodsPost(methods.toArray(new ApiMethodCall<?>[methods.size()]));
	}

	/**
	 * Orders favorite channels before the other ones.
	 */
	static class FavChannelsInFront implements Comparator<TvChannel> {

		final Collator collator = Collator.getInstance();
		final List<Long> favIds;

		public FavChannelsInFront(List<Long> favIds) {
			this.favIds = favIds;
		}

		@Override
		public int compare(TvChannel lhs, TvChannel rhs) {
			// A favorite maps to 0 and any other channel to 1. A favorite compared with a
			// non-favorite gives -1, and two favorites give 0.
			return favAsInt(lhs) - favAsInt(rhs);
		}

		private int favAsInt(TvChannel tvChannel) {
			// This is a linear search of the id list, repeated on every comparison.
			return favIds.indexOf(tvChannel.getId()) > -1 ? 0 : 1;
		}
	}
}
