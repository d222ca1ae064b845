/*
 * Loads one news article by id and caches it in a single table through CacheHelperOneTable, keyed
 * by that id. onInit creates the helper, which then decides whether the cached copy is still
 * valid, supplies the entity that parsing fills and persists it in saveSuccessResponseData. A
 * literal "null" response instead marks the cached entry for removal and returns no article.
 */
package com.sytanor.android.api.methods.get;

import com.sytanor.android.api.cache.CacheHelperOneTable;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.db.News;

import java.util.Date;

import org.json.JSONArray;

public class GetNews extends CommonGetMethodCall<News> {

	public static final String METHOD_NAME = "getNews";
	public static final boolean DEBUG = false;

	protected long news_id = 0;


	private CacheHelperOneTable<Long, News> cacheHelper;

	public GetNews(final long news_id) {
		super(METHOD_NAME);
		this.news_id = news_id;
	}

	@Override
	protected String createApiSignature() {
		return getMethodName() + " [" + news_id + "]";
	}

	@Override
	protected void onInit() throws Exception {
		super.onInit();
		cacheHelper = new CacheHelperOneTable<Long, News>(news_id, News.class);
	}

	@Override
	protected boolean isCachedResultValid() {
		return cacheHelper.isAllreadyReady();
	}

	@Override
	protected News parseSuccessResponseData(String response) throws Exception {
		News news = null;

		// The comparison ignores case, so "NULL" also matches; the result is then null, but
		// saveSuccessResponseData still calls commit on the helper in this marked state.
		if ("null".equalsIgnoreCase(response)) {
			cacheHelper.markToRemove();
		} else {

			//title, lead, content, timestamp, image url, commentsCount, source, author
			JSONArray response_array = new JSONArray(response);
			news = cacheHelper.getOrCreateCacheEntity();
			news.title = response_array.getString(0);
			news.lead = response_array.getString(1);
			news.content = response_array.getString(2);
			// Index 3 is taken as milliseconds since the epoch, because that is the unit
			// Date(long) expects.
			news.publicationTime = new Date( response_array.getLong(3) );
			news.newsImageUrl = response_array.getString(4);
			news.commentsCount = response_array.getInt(5);
			// Source and author are optional; when either is JSON null, that field is left as it
			// already was on the entity returned by the helper instead of being cleared.
			if (!response_array.isNull(6)) {
				JSONArray source = response_array.getJSONArray(6);

				news.source = new String[source.length()];
				for (int i = 0; i < source.length(); i++) {
					news.source[i] = source.getString(i);
				}
			}
			if (!response_array.isNull(7)) {
				JSONArray author = response_array.getJSONArray(7);

				news.author = new String[author.length()];
				for (int i = 0; i < author.length(); i++) {
					news.author[i] = author.getString(i);
				}
			}
		}
		return news;
	}

	@Override
	protected void saveSuccessResponseData(News value, int cacheMaxAge, int cacheFlag)
			throws Exception {
		cacheHelper.commit(cacheMaxAge, cacheFlag);
	}
}
