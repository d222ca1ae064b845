/*
 * Parses the list of persons born today from a JSON array of arrays. The raw-response caching base
 * class does the fetching and storage, and the constructor allows expired cached results.
 */
package com.sytanor.android.api.methods.get;

import com.sytanor.android.api.cache.CachedRawResponseMethodCall;
import com.sytanor.android.common.logging.Log;
import com.sytanor.android.data.PersonBirthdate;
import com.sytanor.android.data.SimpleDate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class GetBornTodayPersons extends CachedRawResponseMethodCall<List<PersonBirthdate>> {
    public static final String METHOD_NAME = "getBornTodayPersons";
    public static final String LOG_CAT = "persons";


    public GetBornTodayPersons() {
        super(METHOD_NAME);
        setExpiredCachedResultAllowed(true);
    }

    @Override
    protected List<PersonBirthdate> parseSuccessResponseData(final String response) throws Exception {
        JSONArray array = new JSONArray(response);
        final int tmpSize = array.length();
        Log.d(LOG_CAT, "getBornTodaypersons, size: " + tmpSize);

        final List<PersonBirthdate> tmp = new ArrayList<PersonBirthdate>(tmpSize);

        for (int i = 0; i <tmpSize; i++) {
            JSONArray entry = array.getJSONArray(i);

            PersonBirthdate person = new PersonBirthdate();
            // Entries are positional: id, name, poster, birthdate, then an optional death date.
            person.id = entry.getInt(0);
            person.name = entry.getString(1);
            person.poster = entry.getString(2);
            person.birthdate = SimpleDate.fromString(entry.getString(3));
            // isNull is also true when index 4 is absent, so a four-item entry gets a null death
            // date rather than an error.
            person.deathdate = !entry.isNull(4) ? SimpleDate.fromString(entry.getString(4)) : null;

            tmp.add(person);
        }
        return tmp;
    }

}
