/*
 * Requests upcoming films through the raw-response caching base class. Expired cached results are
 * allowed, and a single null argument is passed.
 */
package com.sytanor.android.api.methods.get;

import com.sytanor.android.api.cache.CachedRawResponseMethodCall;
import com.sytanor.android.common.logging.Log;
import com.sytanor.android.data.db.Film;

import java.util.List;

import org.json.JSONArray;

public class GetCommingSoon extends CachedRawResponseMethodCall<List<Film>> {
    public static final String METHOD_NAME = "getUpcommingFilms";
    public static final String LOG_CAT = "films";


    public GetCommingSoon() {
        super(METHOD_NAME);
        setExpiredCachedResultAllowed(true);
        // An explicit one-element array holding null is passed, not a null array.
        setArguments(new Object[]{null});
    }

    @Override
    protected List<Film> parseSuccessResponseData(final String response) throws Exception {
        JSONArray array = new JSONArray(response);
        final int tmpSize = array.length();
        Log.d(LOG_CAT, "getUpcommingFilms, size: " + tmpSize);
        return null;
    }

}
