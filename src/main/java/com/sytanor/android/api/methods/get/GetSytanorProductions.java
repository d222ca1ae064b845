/*
 * Loads a category's video list in offset/limit windows and caches each window. onInit creates a
 * two-table cache helper, which supplies the cache version sent in the signature, decides whether
 * the cached window is valid and returns the cached list directly. Parsing skips the first two
 * response entries and turns the rest into FwVideo objects tagged with category and position.
 * Saving commits them through the same helper, and a null response saves nothing.
 */
package com.sytanor.android.api.methods.get;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.cache.CacheHelperTwoTables;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.db.CacheHintFwVideo;
import com.sytanor.android.data.db.FwVideo;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

public class GetSytanorProductions extends CommonGetMethodCall<List<FwVideo>> {
    public static final String METHOD_NAME = "getSytanorProductions";
    private CacheHelperTwoTables<String, CacheHintFwVideo, FwVideo> cacheHelper;
    private final int offset;
    private final int limit;
    private final String category;

    @Override
    protected void onInit() throws Exception {
        // The cache key is built from category, offset and limit, so calls with different limits at
        // the same offset use separate cache entries.
        this.cacheHelper = new CacheHelperTwoTables<String, CacheHintFwVideo, FwVideo>(
                GetSytanorProductions.METHOD_NAME + "_" + this.category +  "_" + offset + "_" + limit, CacheHintFwVideo.class, FwVideo.class);
    }

    public GetSytanorProductions(int offset, int limit, String category, ApiMethodCallback... callback) {
        super(METHOD_NAME, callback);
        this.offset = offset;
        this.limit = limit;
        this.category = category;
    }

    @Override
    protected String createApiSignature() {
        // The cache version v comes first: category "news", offset 20 and limit 10 give
        // getSytanorProductions [v,"news",20,10].
        return getMethodName() + " ["+cacheHelper.getVersion()+",\""+this.category+"\"," + this.offset + "," + this.limit + "]";
    }

    @Override
    protected boolean isCachedResultValid() {
        return cacheHelper.isAllreadyReady();
    }

    @Override
    public List<FwVideo> loadCachedResult() throws Exception {
        return cacheHelper.getCachedValues();
    }

    @Override
    protected List<FwVideo> parseSuccessResponseData(String response) throws Exception {
        List<FwVideo> values;
        if ("null".equalsIgnoreCase(response)) {
            values = null;
        } else {
            // SimpleDateFormat is not thread-safe, so each parse creates its own. Creation times
            // must match yyyy-MM-dd, or parse throws ParseException.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            JSONArray responseJson = new JSONArray(response);
            int length = responseJson.length();
            // The array holds length minus 2 items because entries 0 and 1 are skipped; a response
            // with fewer than two entries gives a negative size and throws
            // NegativeArraySizeException.
            FwVideo[] array = new FwVideo[length-2];

            for (int i = 2; i < length; i++) {// the first two entries are not videos
                JSONArray jsonEntry = responseJson.getJSONArray(i);

                FwVideo valueEntry = new FwVideo();
                valueEntry.setTitle(jsonEntry.getString(0));
                valueEntry.setCreationTime(dateFormat.parse(jsonEntry.getString(1)));
                valueEntry.setVideoImageUrl(jsonEntry.getString(2));
                valueEntry.setVideoUrl(jsonEntry.isNull(3) ? null : jsonEntry.getString(3));
                valueEntry.setVideoHDUrl(jsonEntry.isNull(4) ? null: jsonEntry.getString(4));
                valueEntry.setVideo480pUrl(jsonEntry.isNull(5) ? null : jsonEntry.getString(5));
                valueEntry.setAgeRestriction(jsonEntry.isNull(6) ? null : jsonEntry.getInt(6));
                // Position is the offset plus the raw response index, so the first video at offset
                // 20 gets position 22.
                valueEntry.setPosition(offset+i);

                valueEntry.setCategory(this.category);
                array[i-2] = valueEntry;
            }
            // Copying into an ArrayList gives a list that can grow, unlike the fixed-size view
            // that Arrays.asList returns.
            values = new ArrayList<FwVideo>(Arrays.asList(array));
        }
        return values;
    }

    @Override
    protected void saveSuccessResponseData(List<FwVideo> values, int cacheMaxAge, int cacheFlag) throws SQLException, InstantiationException, IllegalAccessException {
        // A null list, which comes from a "null" response, skips the commit and leaves the cache
        // as it was.
        if (values == null) {
            return;
        }
        FwVideo[] array = new FwVideo[values.size()];
        cacheHelper.commit(values.toArray(array), cacheMaxAge, cacheFlag);
    }
}
