/*
 * Hosts the paged news list. The wrapper is created in onCreate and bound to the ListView; loading
 * starts on resume only while nothing has loaded, is cancelled on pause, and the wrapper is
 * disposed on destroy.
 */
package com.sytanor.android.news;

import android.os.Bundle;
import android.widget.ListView;

import com.sytanor.android.R;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.util.ViewUtils;

public class NewsListActivity extends SytanorCommonMenuActivity {

	static final boolean DEBUG = true;
	static final String TAG = "NewsListActivity";

	private NewsLeadLoadingWraper loadingWrapper;
	protected ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The wrapper must exist before initUI, which binds it to the list.
		loadingWrapper = new NewsLeadLoadingWraper(this);
		initUI();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning to the screen with rows already shown does not reload them.
		if (loadingWrapper.getLoadedCount() == 0) {
			loadingWrapper.startLoad();
		}
	}

	@Override
	protected void onPause() {
		loadingWrapper.cancelLoad();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		loadingWrapper.dispose();
		loadingWrapper = null;
		super.onDestroy();
	}

	private void initUI() {
		setContentView(R.layout.common_base_list_activity);
		setBarTitle(R.string.news_title);
		listView = (ListView) findViewById(R.id.listView);
		loadingWrapper.bind(listView);
		listView.setEmptyView(findViewById(R.id.empty));

		ViewUtils.updateEmptyViewLoader(listView.getEmptyView(), R.string.load_control_loading, true);

	}

}
