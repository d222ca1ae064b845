// Part of the stand-in API server: the calls of cinemas, their repertoire and seances, and the favourite cinemas.
package standin;

import static standin.StandInServer.array;
import static standin.StandInServer.day;
import static standin.StartCalls.CATALOGUE_HINT;
import static standin.StartCalls.contains;
import static standin.StartCalls.objects;
import static standin.StartCalls.premiere;
import static standin.StartCalls.removeAll;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandInServer.MethodException;
import standin.StandInServer.Request;

class CinemaCalls {

	/** Repertoire is made for today and the next days; a show lists its days (0 = today) or runs on all of them. */
	static final int REPERTOIRE_DAYS = 7;
	static final int ATTR_PREMIERE = 2;
	static final int ATTR_BEFORE_PREMIERE = 4;

	static void register(final StandInServer server) {
		server.calls.put("getRepertoire", request -> {
			JSONObject city = server.byIdOrException("cities", request.id(0));
			String day = dayArg(request, 1);
			JSONArray answer = new JSONArray();
			TreeSet<Long> films = new TreeSet<Long>();
			for (JSONObject cinema : cinemas(server, city.getLong("id"))) {
				for (JSONArray show : shows(cinema, day)) {
					answer.put(array(cinema.getLong("id"), show.getLong(0), show.getString(1),
							attributes(server, show.getLong(0), day), null, null, null));
					films.add(show.getLong(0));
				}
			}
			return answer.put(films(server, films)) + CATALOGUE_HINT;
		});

		server.calls.put("getRepertoireByCinema", request -> {
			JSONObject cinema = server.byIdOrException("cinemas", request.id(0));
			String day = dayArg(request, 1);
			JSONArray answer = new JSONArray();
			TreeSet<Long> films = new TreeSet<Long>();
			for (JSONArray show : shows(cinema, day)) {
				answer.put(array(show.getLong(0), show.getString(1), attributes(server, show.getLong(0), day), null, null, null));
				films.add(show.getLong(0));
			}
			return answer.put(films(server, films)) + CATALOGUE_HINT;
		});

		server.calls.put("getCityRepertoireDays", request -> repertoireDays(
				cinemas(server, server.byIdOrException("cities", request.id(0)).getLong("id"))) + CATALOGUE_HINT);

		server.calls.put("getCinemaRepertoireDays", request -> {
			List<JSONObject> cinema = new ArrayList<JSONObject>();
			cinema.add(server.byIdOrException("cinemas", request.id(0)));
			return repertoireDays(cinema) + CATALOGUE_HINT;
		});

		server.calls.put("addUserFavouriteCinema", request -> {
			JSONArray favourites = request.user().getJSONArray("favouriteCinemas");
			long cinemaId = server.byIdOrException("cinemas", request.id(0)).getLong("id");
			if (!contains(favourites, cinemaId)) {
				favourites.put(cinemaId);
				server.raiseVersion("favouriteCinemas:" + request.user().getLong("id"));
			}
			return "";
		});

		server.calls.put("removeUserFavouriteCinema", request -> {
			JSONArray favourites = request.user().getJSONArray("favouriteCinemas");
			long cinemaId = server.byIdOrException("cinemas", request.id(0)).getLong("id");
			// A raise for each entry removed.
			for (int removed = removeAll(favourites, cinemaId); removed > 0; removed--) {
				server.raiseVersion("favouriteCinemas:" + request.user().getLong("id"));
			}
			return "";
		});
	}

	/** A day of the repertoire, yyyy-MM-dd as the app sends it unquoted. */
	static String dayArg(Request request, int i) throws MethodException {
		String day = String.valueOf(request.arg(i));
		if (!day.matches("\\d{4}-\\d{2}-\\d{2}")) {
			throw new MethodException("InvalidArgument", request.arg(i));
		}
		return day;
	}

	static List<JSONObject> cinemas(StandInServer server, long cityId) throws Exception {
		List<JSONObject> cinemas = new ArrayList<JSONObject>();
		for (JSONObject cinema : objects(server.data, "cinemas")) {
			if (cinema.getLong("cityId") == cityId) {
				cinemas.add(cinema);
			}
		}
		return cinemas;
	}

	/** The cinema's shows on the day: [filmId, "HH:mm HH:mm..."]. */
	static List<JSONArray> shows(JSONObject cinema, String day) throws Exception {
		List<JSONArray> shows = new ArrayList<JSONArray>();
		JSONArray all = cinema.getJSONArray("shows");
		for (int offset = 0; offset < REPERTOIRE_DAYS; offset++) {
			if (day(offset).equals(day)) {
				for (int i = 0; i < all.length(); i++) {
					JSONArray days = all.getJSONArray(i).optJSONArray(2);
					if (days == null || contains(days, offset)) {
						shows.add(all.getJSONArray(i));
					}
				}
			}
		}
		return shows;
	}

	/** The premiere bit on the film's premiere day, the before-premiere bit on the days before it. */
	static int attributes(StandInServer server, long filmId, String day) throws Exception {
		String premiere = premiere(server.byIdOrException("films", filmId));
		return premiere == null || premiere.compareTo(day) < 0 ? 0 : premiere.equals(day) ? ATTR_PREMIERE : ATTR_BEFORE_PREMIERE;
	}

	static JSONArray films(StandInServer server, TreeSet<Long> ids) throws Exception {
		JSONArray films = new JSONArray();
		for (long id : ids) {
			JSONObject film = server.byIdOrException("films", id);
			films.put(array(film.getString("title"), film.getInt("year"), film.getDouble("rate"), film.getInt("votes"),
					film.opt("duration"), film.opt("imagePath"), id));
		}
		return films;
	}

	/** Flat ["yyyy-MM-dd", [filmId...], ...] for the days on which the cinemas show anything. */
	static JSONArray repertoireDays(List<JSONObject> cinemas) throws Exception {
		JSONArray days = new JSONArray();
		for (int offset = 0; offset < REPERTOIRE_DAYS; offset++) {
			TreeSet<Long> films = new TreeSet<Long>();
			for (JSONObject cinema : cinemas) {
				for (JSONArray show : shows(cinema, day(offset))) {
					films.add(show.getLong(0));
				}
			}
			if (!films.isEmpty()) {
				days.put(day(offset)).put(new JSONArray(films));
			}
		}
		return days;
	}
}
