/*
 * Fetches one page of news leads and caches it in two tables: a cache hint row keyed by the page
 * number and the NewsLead rows. If page 0 is requested while its cache is not ready, onInit
 * empties both tables completely, so the paged cache restarts from a new first page. Parsing turns
 * each JSON row into a NewsLead whose id comes from the response, and saving commits the array
 * with the hint through the helper.
 */
package com.sytanor.android.api.methods.get;

import com.sytanor.android.api.cache.CacheHelperTwoTables;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.common.logging.Log;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.OrmLiteTemplate;
import com.sytanor.android.data.VoidOrmLiteHelperAction;
import com.sytanor.android.data.db.NewsLead;
import com.sytanor.android.data.db.cache.CacheHintNewsLead;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public class GetNewsList extends CommonGetMethodCall<List<NewsLead>> {

	public static final String METHOD_NAME = "getNewsList";
	public static final boolean DEBUG = false;

	protected int page = 0;


	private CacheHelperNewsList cacheHelper;

	public GetNewsList(final int page) {
		super(METHOD_NAME);
		this.page = page;
	}

	@Override
	protected String createApiSignature() {
		return getMethodName() + " [" + page+ "]";
	}

	@Override
	protected void onInit() throws Exception {
		super.onInit();
		cacheHelper = new CacheHelperNewsList(page);
		// Unlike the comments call, nothing is filtered here: a stale page 0 drops every page, so
		// pages 1 and 2 cached earlier are deleted as well.
		if (this.page == 0 && !cacheHelper.isAllreadyReady()) {
			cacheHelper.dropAll();
		}
	}

	@Override
	protected boolean isCachedResultValid() {
		return cacheHelper.isAllreadyReady();
	}

	@Override
	protected List<NewsLead> parseSuccessResponseData(String response) throws Exception {
		List<NewsLead> result = null;
		// A literal "null" body, in any letter case, leaves the result null.
		if ("null".equalsIgnoreCase(response)) {
		} else {
			JSONArray responseJson = new JSONArray(response);
			final int length = responseJson.length();
			result = new ArrayList<NewsLead>(length);
			for (int idx = 0; idx < length; idx++) {
				JSONArray jN = responseJson.getJSONArray(idx);
				final NewsLead n = new NewsLead();
				// The entity id is taken from index 0 of the response row, not generated locally.
				n.setId(jN.getLong(0));
				n.title = jN.getString(1);
				n.lead = jN.getString(2);
				n.publicationTime = new Date( jN.getLong(3) );
				n.newsImageUrl = jN.getString(4);
				n.type = jN.getString(5);
				result.add(n);
			}
		}
		return result;
	}

	@Override
	protected void saveSuccessResponseData(List<NewsLead> values,
			int cacheMaxAge, int cacheFlag) throws Exception {
		cacheHelper.commit(values.toArray(new NewsLead[values.size()]), cacheMaxAge, cacheFlag);
	}


	class CacheHelperNewsList extends CacheHelperTwoTables<Long, CacheHintNewsLead, NewsLead> {

		public CacheHelperNewsList(final long cacheId) {
			super(cacheId, CacheHintNewsLead.class, NewsLead.class);
		}

		// removes every cached news list page
		public void dropAll() throws SQLException {
			OrmLiteTemplate.doTransactionalHelperAction(new VoidOrmLiteHelperAction() {
				@Override
				protected void doWithHelperInternal(FwOrmLiteHelper helper)
						throws SQLException {
					Log.i(METHOD_NAME, "delete all from newsLead");
					// Both deletes run as raw SQL inside one transaction, and because raw SQL
					// bypasses ORMLite's object caches, those caches are cleared afterwards.
					getCacheDao(helper).executeRaw("delete from cacheHintNewsLead");
					getValuesDao(helper).executeRaw("delete from newsLead");
					getCacheDao(helper).clearObjectCache();
					getValuesDao(helper).clearObjectCache();
					notRead = true;
				}
			});
		}

	}

}
