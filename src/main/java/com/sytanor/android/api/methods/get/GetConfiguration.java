/*
 * Loads the urlPrefixes configuration group as key/value pairs and caches it in a shared two-table
 * cache named after the method and group. At save time the home advert interval, if present, is
 * pushed into the user session. The rows are then committed and the URL prefixes reloaded. The
 * broadcast intent carries the group name.
 */
package com.sytanor.android.api.methods.get;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.cache.CacheHelperTwoTablesShared;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.common.UrlPrefixes;
import com.sytanor.android.data.db.Configuration;
import com.sytanor.android.data.flat.UserSession;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;

public class GetConfiguration extends CommonGetMethodCall<Configuration[]> {
	
	public final static String METHOD_NAME = "getConfiguration";

    private CacheHelperTwoTablesShared<Configuration> helper;
    /**
     * This group name is the request argument, the cache key suffix and the broadcast extra.
     */
    private String confName = "urlPrefixes";
    
	public GetConfiguration(ApiMethodCallback... callbacks) {
	    super(METHOD_NAME, callbacks);
	    setArguments(confName);
    }
	
	@Override
    protected void onInit() throws Exception {
        // Cache key becomes getConfiguration_urlPrefixes.
        helper = new CacheHelperTwoTablesShared<Configuration>(getMethodName()+"_"+confName, Configuration.class);

    }

    @Override
    protected boolean isCachedResultValid() {

        return helper.isAllreadyReady();
    }

    
    @Override
    protected Configuration[] parseSuccessResponseData(String responseContent) throws JSONException {
        JSONArray jsonArray = new JSONArray(responseContent);
        final int elemCount = jsonArray.length();
        Configuration[] result = new Configuration[elemCount];
        if(elemCount > 0) {
            for(int i=0; i<elemCount; i++) {
                JSONArray jsonConf = jsonArray.getJSONArray(i);
                // Each element is a two-string array, passed with the group name to the
                // Configuration constructor.
                result[i]= new Configuration(confName, jsonConf.getString(0), jsonConf.getString(1));
            }
        }
        return result;
    }
    

    @Override
    protected void saveSuccessResponseData(Configuration[] resp, int contentResultFlag, int cacheStatus) 
    throws SQLException, InstantiationException, IllegalAccessException, Exception {
        for(Configuration c : resp) {
            // Integer.valueOf throws NumberFormatException on a non-numeric value, which ends the
            // save before the commit below.
            if("advert.interval.home".equals(c.key)) {
                // sets intro ad interval
                UserSession.getInstance().setIntroAdIntervalMinutes(Integer.valueOf(c.value));
            }
        }
        // With the group left at urlPrefixes this branch runs, and reLoad is called only after the
        // new rows are committed.
        if("urlPrefixes".equals(confName)) {
            helper.commit(resp, contentResultFlag, cacheStatus);
            UrlPrefixes.reLoad();
        }
    }


    @Override
    protected Intent getBroadcastIntent() {
        return prepareBroadcastIntent("com.sytanor.android.action.API_GET_CONFIGURATION", confName);
    }
}
