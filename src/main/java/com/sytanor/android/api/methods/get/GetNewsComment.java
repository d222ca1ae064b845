/*
 * Fetches one page of comments for a news item and caches it in two tables: a cache hint row keyed
 * "newsId-page" and the comment rows linked to that hint. If page 0 is requested while its cache
 * is not ready, onInit first wipes every cached page for that news item, so the later pages are
 * rebuilt after a fresh first page. Parsing fills NewsComment objects, and saving commits them
 * together with the hint through the helper.
 */
package com.sytanor.android.api.methods.get;

import com.sytanor.android.api.cache.CacheHelperTwoTables;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.common.logging.Log;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.OrmLiteTemplate;
import com.sytanor.android.data.VoidOrmLiteHelperAction;
import com.sytanor.android.data.db.NewsComment;
import com.sytanor.android.data.db.cache.CacheHintNewsComment;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class GetNewsComment extends CommonGetMethodCall<List<NewsComment>> {

	public static final String METHOD_NAME = "getNewsComments";
	public static final boolean DEBUG = false;

	protected long news = -1;
	protected int page = 0;

	private CacheHelperNewsComment cacheHelper;

	public GetNewsComment(final long news,	final int page) {
		super(METHOD_NAME);
		this.news = news;
		this.page = page;
	}

	@Override
	protected String createApiSignature() {
		return getMethodName() + " [" + news + "," + page+ "]";
	}

	@Override
	protected void onInit() throws Exception {
		super.onInit();
		cacheHelper = new CacheHelperNewsComment(news, page);
		// Only page 0 triggers the wipe; for news 7 with a stale page 0, the hints 7-0, 7-1 and so
		// on are deleted along with every stored comment of news 7.
		if (this.page == 0 && !cacheHelper.isAllreadyReady()) {
			cacheHelper.dropAll();
		}
	}

	@Override
	protected boolean isCachedResultValid() {
		return cacheHelper.isAllreadyReady();
	}

	@Override
	protected List<NewsComment> parseSuccessResponseData(String response) throws Exception {
		List<NewsComment> list = null;

		// A "null" body, matched in any letter case, returns a null list rather than an empty one.
		if (!"null".equalsIgnoreCase(response)) {
			JSONArray responseJson = new JSONArray(response);
			final int length = responseJson.length();
			list = new ArrayList<NewsComment>(length);
			for (int idx = 0; idx < length; idx++) {
				JSONArray jC = responseJson.getJSONArray(idx);
				final NewsComment nc = new NewsComment();
				// Each comment is tied to the hint entity that the helper provides for this page's
				// key.
				nc.setCacheHint(cacheHelper.getOrCreateCacheEntity());
				nc.newsId = news;
				// Columns 0 to 2 may be JSON null and then map to null, while the comment text and
				// timestamp at indexes 3 and 4 must be present.
				nc.userId = jC.isNull(0) ? null : jC.getLong(0);
				nc.userPhoto = jC.isNull(1) ? null : jC.getString(1);
				nc.userName = jC.isNull(2) ? null : jC.getString(2);
				nc.comment = jC.getString(3);
				nc.timestamp = jC.getLong(4);
				list.add(nc);
			}
		}
		return list;
	}

	@Override
	protected void saveSuccessResponseData(List<NewsComment> values,
			int cacheMaxAge, int cacheFlag) throws Exception {
		cacheHelper.commit(values.toArray(new NewsComment[values.size()]), cacheMaxAge, cacheFlag);
	}


	class CacheHelperNewsComment extends CacheHelperTwoTables<String, CacheHintNewsComment, NewsComment> {

		private Long newsId;

		public CacheHelperNewsComment(Long newsId, int page) {
			super(newsId+"-"+page, CacheHintNewsComment.class, NewsComment.class);
			this.newsId = newsId;
		}

		// removes every cached comment page of this news
		public void dropAll() throws SQLException {
			OrmLiteTemplate.doTransactionalHelperAction(new VoidOrmLiteHelperAction() {
				@Override
				protected void doWithHelperInternal(FwOrmLiteHelper helper)
						throws SQLException {
					Log.i(METHOD_NAME, "delete all from newsLead");
					// The LIKE pattern "newsId-%" matches every page key of this news item, e.g.
					// 7-0 and 7-12. Both raw deletes bypass ORMLite's object caches, so those
					// caches are cleared afterwards to stop deleted objects from being returned
					// out of memory.
					getCacheDao(helper).executeRaw("delete from cacheHintNewsComment where cacheId like '" + newsId + "-%'");
					getValuesDao(helper).executeRaw("delete from newsComment where newsId = "+newsId);
					getCacheDao(helper).clearObjectCache();
					getValuesDao(helper).clearObjectCache();
					notRead = true;
				}
			});
		}

	}
}
