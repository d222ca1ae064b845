/*
 * Loads the ranking named by RANKING_NAME, optionally narrowed to one genre, and parses each row
 * of the JSON array into a RankingElement of film id, average rate, position, previous position
 * and votes count. Parse errors come back unchecked, since this override declares no checked
 * exceptions.
 */
package com.sytanor.android.api.methods.get;

import com.sytanor.android.api.FilmGenre;
import com.sytanor.android.api.cache.CachedRawResponseMethodCall;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class GetRankingFilms extends CachedRawResponseMethodCall<List<RankingElement>> {
    public static final String METHOD_NAME = "getRankingFilms";
    public static final String RANKING_NAME = "top_100_films_world";

    public GetRankingFilms(FilmGenre genre, boolean expiredAllowed) {
        super(METHOD_NAME);
        // A null genre sends a null second argument instead of failing on getId.
        setArguments(RANKING_NAME, (genre == null ? null : genre.getId()));
        setExpiredCachedResultAllowed(expiredAllowed);
    }

    @Override
    protected List<RankingElement> parseSuccessResponseData(String response) {
        final JSONArray jsonResponse;
        try {
            jsonResponse = new JSONArray(response);
            final int size = jsonResponse.length();
            List<RankingElement> list = new ArrayList<RankingElement>(size);
            for (int i = 0; i < size; i++) {
                // Every field re-reads row i through getJSONArray(i); each row needs at least five
                // elements, in this order.
                long filmId = jsonResponse.getJSONArray(i).getLong(0);
                float avgRate = (float) jsonResponse.getJSONArray(i).getDouble(1);
                int position = jsonResponse.getJSONArray(i).getInt(2);
                int previousPosition = jsonResponse.getJSONArray(i).getInt(3);
                int votesCount = jsonResponse.getJSONArray(i).getInt(4);
                RankingElement rankingElement = new RankingElement(filmId, avgRate, position, previousPosition, votesCount);
                list.add(rankingElement);
            }
            return list;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
