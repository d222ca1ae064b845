/*
 * Shows one news item from the local database as the header of a list whose rows are its comments.
 * onResume first shows what the database already holds and, until a request has finished, sends
 * GetNews through newsLoadHelper; when that returns, loaded is set and the database is read again.
 * setNews starts the comment wrapper only on that reread and only when the item has comments. The
 * wrapper pages comments by sending an API call and then reading the stored rows.
 */
package com.sytanor.android.news;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.api.activity.ApiLoadHelperWithMessage;
import com.sytanor.android.api.methods.get.GetNews;
import com.sytanor.android.api.methods.get.GetNewsComment;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.common.adapter.ApiLoadingListWrapper;
import com.sytanor.android.common.adapter.BaseListAdapter;
import com.sytanor.android.common.adapter.EntityListAdapter;
import com.sytanor.android.common.adapter.LoadingControl;
import com.sytanor.android.common.logging.Log;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.News;
import com.sytanor.android.data.db.NewsComment;
import com.sytanor.android.data.db.UserFriendInfo;
import com.sytanor.android.util.UserDataUtil;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewsActivity extends SytanorCommonMenuActivity {

	/**
	 * A missing extra reads as -1, which onCreate treats as not found.
	 */
	public static final String EXTRA_NEWS_ID = "com.sytanor.android.extra.news_id";
	private long news_id;
	private News news;
	private NewsView vNewsView;
	private ListView vCommentList;
	private NewsCommentLoadingWraper commentLoadingWrapper;
	/**
	 * Set once GetNews has returned, whether it succeeded or not; until then comments are not
	 * loaded and every onResume sends the request again.
	 */
	private boolean loaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		news_id = getIntent().getLongExtra(EXTRA_NEWS_ID, -1);
		if (news_id == -1) {
			Toast.makeText(this, getString(R.string.news_not_found), Toast.LENGTH_SHORT).show();
			finish();
		}
		initUI();
	}

	private void initUI() {
		setContentView(R.layout.common_base_list_activity);
		setBarTitle(R.string.news_title);
		vCommentList = (ListView) findViewById(R.id.listView);
		vNewsView = NewsView.inflateInstance(vCommentList);
		vCommentList.addHeaderView(vNewsView);
		vCommentList.setHeaderDividersEnabled(false);
		commentLoadingWrapper = new NewsCommentLoadingWraper(this);
		commentLoadingWrapper.bind(vCommentList);
	}

	/**
	 * result is null when no row matches. The header is updated anyway, but comments load only
	 * after the API round and only when commentsCount is above zero, so the first, cache-only call
	 * never starts them.
	 */
	protected void setNews(News news) {
		this.news = news;
		vNewsView.setNews(news);
		if(this.news != null && loaded && news.commentsCount>0){
			commentLoadingWrapper.startLoad(news.newsId);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		displayNews();
		if (!loaded)
			newsLoadHelper.start(this, getString(R.string.dialog_loading));
	}

	protected void displayNews() {
		final long id = news_id;
		// Cancelling task 0 first means only the newest read reaches setNews.
		cancelManagedTask(0);
		runManagedTask(0, new FwOrmliteTask<News>() {
			@Override
			protected News runQuery(FwOrmLiteHelper fwOrmLiteHelper) throws SQLException {
				QueryBuilder<News, ?> queryBuilder = fwOrmLiteHelper.getDao(News.class).queryBuilder();
				queryBuilder.where().eq("newsId", id);
				return queryBuilder.queryForFirst();
			}

			@Override
			protected void afterQuery(News result) {
				setNews(result);
			};

		});
	}

	@Override
	protected void onPause() {
		// Stopping here keeps results from arriving while paused; onResume reads again and resends
		// the request if it never finished.
		newsLoadHelper.stop();
		cancelAllManagedTasks();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		newsLoadHelper.stop();
		newsLoadHelper = null;
		super.onDestroy();
	}

	/**
	 * onAllReturned marks loaded even when GetNews failed, then rereads the database so the stored
	 * item and, through setNews, its comments appear.
	 */
	ApiLoadHelperWithMessage newsLoadHelper = new ApiLoadHelperWithMessage() {

		@Override
		protected ApiMethodCall<?>[] prepareMethods() {
			return new ApiMethodCall<?>[] { new GetNews(news_id) };
		}

		@Override
		public void onAllReturned(ApiMethodCall<?>[] success, ApiMethodCall<?>[] failed) {
			super.onAllReturned(success, failed);
			NewsActivity.this.loaded = true;
			displayNews();
		};
	};

	/**
	 * Each doLoadMore sends GetNewsComment for the next page and registers a DbQueryThread that
	 * reads stored comments from offset loadedCount. Paging ends when the adapter holds
	 * commentsCount rows or when a batch is empty.
	 */
	class NewsCommentLoadingWraper extends ApiLoadingListWrapper<BaseListAdapter<NewsComment>> {

		private static final String TAG = "NewesComment";
		private boolean fullyLoaded = false;
		private int page = 0;
		private long newsId = -1;
		/**
		 * Built on the first lookup from the current user's friends, keyed by friendUserId, and
		 * kept for the wrapper's life; startLoad does not clear it.
		 */
		Map<Long, UserFriendInfo> friendInfoMap = null;

		public NewsCommentLoadingWraper(ApiClientActivity activity) {
			super(activity);
			loadingControl = new LoadingControl.Impl();
			dataAdapter = new EntityListAdapter<NewsComment>() {

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					NewsComment comment = getItem(position);
					NewsCommentItem view = (NewsCommentItem) (convertView != null ? convertView : NewsCommentItem
							.inflateInstance(parent));
					view.setCommentEntry(comment);
					return view;
				}
			};

		}

		/**
		 * The id is stored before super.startLoad() so that later page queries filter on it.
		 * fullyLoaded is cleared and page starts again from the first page.
		 */
		public void startLoad(long newsId) {
			fullyLoaded = false;
			page = 0;
			this.newsId = newsId;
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
			if (activity != null && activity.getApiServiceConnection() != null) {
				activity.getApiServiceConnection().sendMethodsGet(
						addCallback(new DbQueryThread<List<NewsComment>>() {

							@Override
							protected boolean afterQuery(List<NewsComment> newsCommentList) {
								int size = newsCommentList == null ? 0 : newsCommentList.size();
								if (size > 0) {
									getAdapter().addData(newsCommentList);
									// Example: with commentsCount 25, a first batch of 20 keeps
									// paging open, and a second batch of 5 brings the count to 25,
									// which ends it.
									if (getAdapter().getCount() >= news.commentsCount) {
										fullyLoaded = true;
									}
								} else {
									fullyLoaded = true;
								}
								return true;
							}

							@Override
							protected List<NewsComment> doQuery(FwOrmLiteHelper ormliteHelper) throws SQLException {
								return getNewsComment(ormliteHelper, newsId, loadedCount);
							}
						}, new GetNewsComment(newsId, page++)));
			}
		}

		/**
		 * Returns the newest comments first. Each comment with a userId gets its friend info,
		 * which is null for commenters who are not friends.
		 */
		private List<NewsComment> getNewsComment(FwOrmLiteHelper helper, long newsId, int offset) throws SQLException {
			Log.d(TAG, "getNewsLead(offset: " + offset);

			Dao<NewsComment, Long> newsDao = helper.getDao(NewsComment.class);
			QueryBuilder<NewsComment, Long> qBuilder = newsDao.queryBuilder();
			qBuilder.where().eq("newsId", newsId);
			qBuilder.offset((long) offset);
			qBuilder.limit((long) 32768);
			qBuilder.orderBy("timestamp", false);

			List<NewsComment> list = qBuilder.query();
			
			for (NewsComment newsComment : list) {
				if(newsComment.userId != null){
					newsComment.friendInfo =  getUserFriendInfo(helper, newsComment.userId);
				}
			}
		    
			return list;

		}

		private UserFriendInfo getUserFriendInfo(FwOrmLiteHelper helper, Long userId) throws SQLException {
			if(friendInfoMap == null){
				friendInfoMap = new HashMap<Long, UserFriendInfo>();
				List<UserFriendInfo> friendsInfo = UserDataUtil.getCurrentUserFriendsInfo();
				for (UserFriendInfo info : friendsInfo) {
					friendInfoMap.put(info.friendUserId, info);
				}
			}
			return friendInfoMap.get(userId);
		}

	}

}
