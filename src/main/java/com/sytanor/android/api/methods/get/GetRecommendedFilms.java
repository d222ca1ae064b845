/*
 * Fetches one user's film recommendations for one city and stores them through a two-table cache
 * helper keyed by method name, user and city. onInit must run first, because the signature,
 * validity, parse and save methods all use the helper it creates. The response is a JSON array
 * whose first element is a version number and whose remaining elements are recommendation rows.
 * The version is set on the helper and goes into the API signature, and the parsed array is also
 * kept for getValues.
 */
package com.sytanor.android.api.methods.get;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.cache.CacheHelperTwoTables;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.common.logging.Log;
import com.sytanor.android.data.db.RecommendedFilm;
import com.sytanor.android.data.db.cache.CacheHintString;

import org.json.JSONArray;

public class GetRecommendedFilms extends CommonGetMethodCall<RecommendedFilm[]> {

    public static final String METHOD_NAME = "getRecommendedFilms";

    /**
     * Set only when a non-empty response array is parsed; null before that, and unchanged by a
     * "null" or empty response.
     */
    private RecommendedFilm[] values;
    final long userId, cityId;
    /**
     * Null until onInit runs.
     */
    private CacheHelperTwoTables<String, CacheHintString, RecommendedFilm> cacheHelper;

    public GetRecommendedFilms(long userId, long cityId) {
        super(METHOD_NAME);
        this.cityId = cityId;
        this.userId = userId;
    }

    public GetRecommendedFilms(long userId, long cityId, ApiMethodCallback... callbacks) {
        super(METHOD_NAME, callbacks);
        this.cityId = cityId;
        this.userId = userId;
    }

    @Override
    protected void onInit() throws Exception {
        cacheHelper = new CacheHelperTwoTables<String, CacheHintString, RecommendedFilm>(
                METHOD_NAME + "," + userId + "," + cityId, CacheHintString.class, RecommendedFilm.class);
    }

    @Override
    protected String createApiSignature() {
        // Holds the helper's version and the city, but not the user, who appears only in the cache
        // key.
        return getMethodName() + " [" + cacheHelper.getVersion() + ","
                + cityId + "]";
    }

    @Override
    protected boolean isCachedResultValid() {
        // Without a helper the cached result counts as valid; otherwise the helper's readiness
        // decides.
        return cacheHelper == null ? true : cacheHelper.isAllreadyReady();
    }

    @Override
    protected int parseSuccessResponse(String response, int cacheMaxAge, int cacheFlag) {
        // Logs at most the first 133 characters; Math.min keeps substring from throwing on shorter
        // responses.
        Log.d("recommendations", "response: '" + response.substring(0, Math.min(133, response.length())) + "...'");
        // A "null" body returns no-update-needed before the superclass parsing runs.
        if ("null".equalsIgnoreCase(response))
            return STATUS_SUCCESS_NO_UPDATE_NEEDED;
        return super.parseSuccessResponse(response, cacheMaxAge, cacheFlag);
    }

    @Override
    protected RecommendedFilm[] parseSuccessResponseData(String response) throws Exception {
        if ("null".equalsIgnoreCase(response))
            return null;

        RecommendedFilm[] arr;
        final JSONArray response_array = new JSONArray(response);
        final int responseLength = response_array.length();

        if (responseLength > 0) {
            // Element 0 is the version, so recommendation rows start at index 1.
            long version = response_array.getLong(0);
            cacheHelper.setVersion(version);

            // One slot per row after the version: a response [v, row, row] of length 3 gives 2
            // slots, and one holding only the version gives an empty array.
            arr = new RecommendedFilm[responseLength - 1];

            if (responseLength > 1) {
                Log.d("recommendations", "response length: " + responseLength);
                for (int i = 0; i < responseLength - 1; i++) {
                    JSONArray entry = response_array.getJSONArray(i + 1);
                    RecommendedFilm r = new RecommendedFilm();
                    r.cityId = cityId;
                    r.userId = userId;
                    r.filmId = entry.getLong(0);
                    r.value = entry.getInt(1);
                    // Each flag is true only when its integer is exactly 1.
                    r.inCinemas = entry.getInt(2) == 1;
                    r.inTv = entry.getInt(3) == 1;
                    r.isPremiere = entry.getInt(4) == 1;
                    String cinemaDate = entry.getString(5);
                    // A blank or literal "null" cinema date leaves the film's date unset.
                    if (cinemaDate != null && cinemaDate.trim().length() > 0
                            && !"null".equals(cinemaDate)) {
                        r.setCinemaDate(cinemaDate);
                    }

                    r.isSerial = entry.getInt(6) == 1;

                    arr[i] = r;
                }
            }

            values = arr;
        } else {
            // An empty response array yields an empty array and changes neither the version nor
            // values.
            arr = new RecommendedFilm[0];
        }
        return arr;
    }

    @Override
    protected void saveSuccessResponseData(RecommendedFilm[] arr, int cacheMaxAge, int cacheFlag) throws Exception {
        // Passes the parsed array to the helper with the caller's cache age and flag.
        cacheHelper.commit(arr, cacheMaxAge, cacheFlag);
    }

    public RecommendedFilm[] getValues() {
        return values;
    }
}
