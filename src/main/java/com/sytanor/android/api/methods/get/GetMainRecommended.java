/*
 * Downloads the main recommended list and turns each row of the JSON array into a MainRecommended
 * holding seven positional values, keeping the response order. The base class caches the raw
 * response, and the constructor allows a cached result to be served even after it has expired.
 */
package com.sytanor.android.api.methods.get;

import com.sytanor.android.api.cache.CachedRawResponseMethodCall;
import com.sytanor.android.common.logging.Log;
import com.sytanor.android.data.MainRecommended;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class GetMainRecommended extends CachedRawResponseMethodCall<List<MainRecommended>> {
    public static final String LOG_CAT = "films";
    public static final String METHOD_NAME = "getMainRecommended";

    public GetMainRecommended() {
        super(METHOD_NAME);
        setExpiredCachedResultAllowed(true);
    }

    @Override
    protected List<MainRecommended> parseSuccessResponseData(String response) throws Exception {
        JSONArray responseJson = new JSONArray(response);
        int length = responseJson.length();
        Log.d(LOG_CAT, "getMainRecommended, size: " + length);

        List<MainRecommended> list = new ArrayList<MainRecommended>(length);
        for (int i = 0; i < length; i++) {
            // Each entry must itself be an array with at least seven values, because getString and
            // getInt throw JSONException on a missing index, and one bad row fails the whole
            // parse.
            JSONArray jsonFilm = responseJson.getJSONArray(i);

            MainRecommended rec = new MainRecommended();
            rec.type = jsonFilm.getString(0);
            rec.id = jsonFilm.getInt(1);
            rec.name = jsonFilm.getString(2);
            rec.photo = jsonFilm.getString(3);
            rec.videoUrl = jsonFilm.getString(4);
            rec.videoUrl480p = jsonFilm.getString(5);
            rec.videoUrlHD = jsonFilm.getString(6);

            list.add(rec);
        }
        return list;
    }
}
