/*
 * Pages news leads into a list. Each doLoadMore sends a GetNewsList call for the next page number
 * and registers a DbQueryThread. That thread reads stored leads, newest publicationTime first,
 * from offset loadedCount and adds them to the adapter. With no total count to compare against,
 * paging ends only when a batch comes back empty or null; startLoad resets that flag and the page
 * counter.
 */
package com.sytanor.android.news;

import android.view.View;
import android.view.ViewGroup;

import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.api.methods.get.GetNewsList;
import com.sytanor.android.common.adapter.ApiLoadingListWrapper;
import com.sytanor.android.common.adapter.BaseListAdapter;
import com.sytanor.android.common.adapter.EntityListAdapter;
import com.sytanor.android.common.adapter.LoadingControl;
import com.sytanor.android.common.logging.Log;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.db.NewsLead;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

class NewsLeadLoadingWraper extends ApiLoadingListWrapper<BaseListAdapter<NewsLead>> {

	private static final String TAG = "NewesLead";
	private boolean fullyLoaded = false;
	/**
	 * The page number sent with the next GetNewsList. It is incremented after each call, so calls
	 * go 0, 1, 2 and so on until startLoad.
	 */
	private int page = 0;

	public NewsLeadLoadingWraper(ApiClientActivity activity) {
		super(activity);
		loadingControl = new LoadingControl.Impl();
		dataAdapter = new EntityListAdapter<NewsLead>() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				NewsLead n = getItem(position);
				NewsLeadItem view = (NewsLeadItem) (convertView != null ? convertView : NewsLeadItem
						.inflateInstance(parent));
				view.setNewsLead(n, false);
				return view;
			}
		};

	}

	/**
	 * fullyLoaded is cleared and page starts again from the first page.
	 */
	public void startLoad() {
		fullyLoaded = false;
		page = 0;
		super.startLoad();
	}

	@Override
	public boolean isFullyLoaded() {
		return fullyLoaded;
	}

	@Override
	protected void resetAdapter() {
		if (getAdapter().getCount() > 0)
			getAdapter().swapData(null);
	}

	@Override
	protected void doLoadMore(final int loadedCount) {
		// With no activity or no service connection, nothing is sent and page does not advance.
		if (activity != null && activity.getApiServiceConnection() != null) {
			activity.getApiServiceConnection().sendMethodsGet(
					addCallback(new DbQueryThread<List<NewsLead>>() {

						@Override
						protected boolean afterQuery(List<NewsLead> newsList) {
							int size = newsList == null ? 0 : newsList.size();
							if (size > 0) {
								getAdapter().addData(newsList);
							} else {
								fullyLoaded = true;
							}
							return true;
						}

						@Override
						protected List<NewsLead> doQuery(FwOrmLiteHelper ormliteHelper) throws SQLException {
							// The offset is the adapter's row count at the time of the request, so
							// with 40 rows shown the read starts at the 41st stored lead.
							return getNewsLead(ormliteHelper, loadedCount);
						}
					}, new GetNewsList(page++)));
		}
	}

	private List<NewsLead> getNewsLead(FwOrmLiteHelper helper, int offset) throws SQLException {
		Log.d(TAG, "getNewsLead(offset: " + offset);

		Dao<NewsLead, Long> newsDao = helper.getDao(NewsLead.class);
		QueryBuilder<NewsLead, Long> qBuilder = newsDao.queryBuilder();
		qBuilder.offset((long) offset);
		qBuilder.limit((long) 32768);
		qBuilder.orderBy("publicationTime", false);
		return qBuilder.query();

	}

}
