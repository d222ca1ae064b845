// Part of the stand-in API server: the tasteometer's films.
package standin;

import static standin.StandInServer.array;
import static standin.StartCalls.USER_HINT;
import static standin.StartCalls.objects;
import static standin.StartCalls.sorted;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import standin.StandInServer.MethodException;

class TasteCalls {

	static void register(final StandInServer server) {
		final JSONObject data = server.data;

		// [offset, limit]: the films to rate, most voted first, [filmId, filmType] each; the logged
		// user's rated films are left out.
		server.calls.put("getGustometerFilms", request -> {
			long offset = request.id(0);
			long limit = request.id(1);
			if (offset < 0 || limit < 1) {
				throw new MethodException("InvalidArgument", request.args);
			}
			JSONObject user = request.userId == null ? null : request.user();
			List<JSONObject> films = new ArrayList<JSONObject>();
			for (JSONObject film : sorted(objects(data, "films"), "votes")) {
				if (user == null || FilmCalls.vote(user, "filmVotes", "film", film.getLong("id")) == null) {
					films.add(film);
				}
			}
			return StartCalls.list(FilmCalls.page(films, offset, offset + limit),
					film -> array(film.getLong("id"), FilmCalls.filmType(film))) + USER_HINT;
		});
	}
}
