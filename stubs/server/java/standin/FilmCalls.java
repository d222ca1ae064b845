// Part of the stand-in API server: the calls of film and person pages, their galleries, roles and votes, and the compatibility data files.
package standin;

import static standin.StandInServer.array;
import static standin.StandInServer.day;
import static standin.StartCalls.CATALOGUE_HINT;
import static standin.StartCalls.USER_HINT;
import static standin.StartCalls.contains;
import static standin.StartCalls.objects;
import static standin.StartCalls.premiere;
import static standin.StartCalls.schedule;
import static standin.StartCalls.sorted;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandInServer.MethodException;
import standin.StandInServer.Request;

class FilmCalls {

	static void register(final StandInServer server) {
		final JSONObject data = server.data;

		server.calls.put("getFilmInfoFull", request -> {
			JSONObject film = server.byIdOrException("films", request.id(0));
			JSONObject video = film.optJSONObject("video");
			String url = video == null ? null : request.base + video.getString("url");
			int comments = 0;
			for (JSONObject user : objects(data, "users")) {
				JSONObject vote = vote(user, "filmVotes", "film", film.getLong("id"));
				comments += vote != null && !vote.isNull("comment") ? 1 : 0;
			}
			String premiere = premiere(film);
			return array(film.getString("title"), film.opt("originalTitle"), film.getDouble("rate"), film.getInt("votes"),
					film.opt("genres"), film.getInt("year"), film.opt("duration"), comments, request.base + "/forum/film/" + film.getLong("id"),
					film.has("review") ? 1 : 0, film.isNull("description") ? 0 : 1, film.opt("imagePath"),
					video == null ? null : array(request.image("video", video.getString("image")), url, url, url, video.opt("ageRestriction")),
					film.has("premiereInDays") ? premiere : film.opt("premiereWorld"), premiere, filmType(film),
					film.opt("seasons"), film.opt("episodes"), film.opt("countries"), film.opt("description"), null, null, null,
					film.optInt("recommends"), null, null, null, null, film.has("premiereInDays") ? premiere : film.opt("premiereWorld"), premiere) + CATALOGUE_HINT;
		});

		server.calls.put("getFilmDescription", request -> {
			JSONObject film = server.byIdOrException("films", request.id(0));
			return film.isNull("description") ? "null" : array(film.getString("description")) + CATALOGUE_HINT;
		});

		server.calls.put("getFilmReview", request -> {
			JSONObject review = server.byIdOrException("films", request.id(0)).optJSONObject("review");
			if (review == null) {
				return "null";
			}
			JSONObject author = server.byIdOrException("users", review.getLong("author"));
			return array(author.optString("name", author.getString("nick")), author.getLong("id"), author.opt("imagePath"),
					review.getString("text"), review.getString("title")) + CATALOGUE_HINT;
		});

		server.calls.put("getFilmImages", request -> {
			JSONObject film = server.byIdOrException("films", request.id(0));
			JSONArray persons = new JSONArray();
			for (JSONArray person : filmPersons(film)) {
				persons.put(array(person.getLong(1), server.byIdOrException("persons", person.getLong(1)).getString("name")));
			}
			List<JSONArray> images = new ArrayList<JSONArray>();
			JSONArray paths = film.getJSONArray("images");
			for (int i = 0; i < paths.length(); i++) {
				images.add(array(paths.getString(i), persons, array(film.getString("title"))));
			}
			return new JSONArray(page(images, request.id(1), request.id(2))) + CATALOGUE_HINT;
		});

		server.calls.put("getFilmPersons", request -> {
			JSONObject film = server.byIdOrException("films", request.id(0));
			List<JSONArray> rows = new ArrayList<JSONArray>();
			for (JSONArray person : filmPersons(film)) {
				if (person.getLong(0) == request.id(1)) {
					rows.add(personRow(server, person, false));
				}
			}
			return new JSONArray(page(rows, request.id(2), request.id(2) + request.id(3))) + CATALOGUE_HINT;
		});

		server.calls.put("getFilmPersonsLead", request -> {
			JSONObject film = server.byIdOrException("films", request.id(0));
			Map<Integer, Integer> counts = new TreeMap<Integer, Integer>();
			JSONArray rows = new JSONArray();
			for (JSONArray person : filmPersons(film)) {
				int count = counts.containsKey(person.getInt(0)) ? counts.get(person.getInt(0)) : 0;
				counts.put(person.getInt(0), count + 1);
				if (count < request.id(1)) {
					rows.put(personRow(server, person, true));
				}
			}
			return rows + CATALOGUE_HINT;
		});

		server.calls.put("getFilmProfessionCounts", request -> {
			Map<Integer, Integer> counts = new TreeMap<Integer, Integer>();
			for (JSONArray person : filmPersons(server.byIdOrException("films", request.id(0)))) {
				counts.put(person.getInt(0), counts.containsKey(person.getInt(0)) ? counts.get(person.getInt(0)) + 1 : 1);
			}
			JSONArray rows = new JSONArray();
			for (Map.Entry<Integer, Integer> count : counts.entrySet()) {
				rows.put(array(count.getKey(), count.getValue()));
			}
			return rows + CATALOGUE_HINT;
		});

		// Friends who rated the film or want to see it.
		server.calls.put("getFilmUserConnectionsCount", request -> {
			long filmId = server.byIdOrException("films", request.id(0)).getLong("id");
			int count = 0;
			for (JSONObject friend : friends(server, request.user())) {
				if (vote(friend, "filmVotes", "film", filmId) != null || vote(friend, "wantToSee", "film", filmId) != null) {
					count++;
				}
			}
			return array(count) + USER_HINT;
		});

		server.calls.put("getFilmUserRecommendation", request ->
				array(recommendation(server, request.user(), server.byIdOrException("films", request.id(0)))).toString());

		// The films' broadcasts of the coming week: [filmId, channelId, "HH:mm", day, seanceId].
		server.calls.put("getFilmsNearestBroadcasts", request -> {
			@SuppressWarnings("unchecked")
			List<Object> query = (List<Object>) request.arg(0);
			if (query == null || !(query.get(0) instanceof Long)) {
				throw new MethodException("InvalidArgument", query);
			}
			long filmId = server.byIdOrException("films", (Long) query.get(0)).getLong("id");
			List<JSONArray> rows = new ArrayList<JSONArray>();
			for (int offset = 0; offset <= 6; offset++) {
				for (JSONObject channel : objects(data, "channels")) {
					for (JSONArray seance : schedule(channel, day(offset))) {
						if (!seance.isNull(5) && seance.getLong(5) == filmId) {
							rows.add(array(filmId, channel.getLong("id"), seance.getString(3), day(offset), seance.getLong(0)));
						}
					}
				}
			}
			rows.sort((a, b) -> (a.optString(3) + a.optString(2)).compareTo(b.optString(3) + b.optString(2)));
			return new JSONArray(page(rows, (Long) query.get(1), (Long) query.get(2))) + CATALOGUE_HINT;
		});

		server.calls.put("getGameInfo", request -> {
			JSONObject film = server.byIdOrException("films", request.id(0));
			return film.has("platforms") ? array(film.getString("platforms")) + CATALOGUE_HINT : "null";
		});

		server.calls.put("getPersonInfoFull", request -> {
			JSONObject person = server.byIdOrException("persons", request.id(0));
			JSONObject knownFor = null;
			for (JSONObject film : sorted(objects(data, "films"), "votes")) {
				if (knownFor == null && !personFilms(person, film).isEmpty()) {
					knownFor = film;
				}
			}
			return array(person.getString("name"), birthDate(person), person.opt("birthPlace"), person.getInt("votes"), person.getDouble("rate"),
					person.opt("imagePath"), person.has("biography"), knownFor == null ? null : knownFor.getLong("id"), person.getInt("sex"),
					person.optString("realName", ""), person.opt("deathDate"), person.opt("height")) + CATALOGUE_HINT;
		});

		server.calls.put("getPersonBiography", request -> {
			JSONObject person = server.byIdOrException("persons", request.id(0));
			return person.has("biography") ? array(person.getString("biography")) + CATALOGUE_HINT : "null";
		});

		// Photos of the person, of their own and from their films: [path, persons, sources, filmId, title].
		server.calls.put("getPersonImages", request -> {
			JSONObject person = server.byIdOrException("persons", request.id(0));
			List<JSONArray> images = new ArrayList<JSONArray>();
			JSONArray own = person.optJSONArray("images") == null ? new JSONArray() : person.getJSONArray("images");
			for (int i = 0; i < own.length(); i++) {
				images.add(array(own.getString(i), new JSONArray(), new JSONArray()));
			}
			for (JSONObject film : objects(data, "films")) {
				JSONArray paths = film.getJSONArray("images");
				for (int i = 0; !personFilms(person, film).isEmpty() && i < paths.length(); i++) {
					images.add(array(paths.getString(i), new JSONArray(), array(film.getString("title")), film.getLong("id"), film.getString("title")));
				}
			}
			return new JSONArray(page(images, request.id(1), request.id(2))) + CATALOGUE_HINT;
		});

		// [personId, filmType, assocType, offset, limit]
		server.calls.put("getPersonFilms", request -> {
			JSONObject person = server.byIdOrException("persons", request.id(0));
			List<JSONArray> rows = new ArrayList<JSONArray>();
			for (JSONObject film : sorted(objects(data, "films"), "year")) {
				for (JSONArray role : personFilms(person, film)) {
					if (filmType(film) == request.id(1) && role.getLong(0) == request.id(2)) {
						rows.add(array(film.getLong("id"), role.opt(2), film.getString("title"), film.opt("imagePath"), film.getInt("year"),
								null, film.opt("originalTitle")));
					}
				}
			}
			return new JSONArray(page(rows, request.id(3), request.id(3) + request.id(4))) + CATALOGUE_HINT;
		});

		server.calls.put("getPersonFilmsLead", request -> {
			JSONObject person = server.byIdOrException("persons", request.id(0));
			List<JSONArray> rows = new ArrayList<JSONArray>();
			for (JSONObject film : sorted(objects(data, "films"), "votes")) {
				for (JSONArray role : personFilms(person, film)) {
					rows.add(array(filmType(film), role.getInt(0), film.getLong("id"), role.opt(2), film.getString("title"),
							film.opt("imagePath"), film.getInt("year"), null));
				}
			}
			return new JSONArray(page(rows, 0, request.id(1))) + CATALOGUE_HINT;
		});

		// [[films], [serials], [games]], each [[assocType, count]...]
		server.calls.put("getPersonProfessionCounts", request -> {
			JSONObject person = server.byIdOrException("persons", request.id(0));
			List<Map<Integer, Integer>> counts = new ArrayList<Map<Integer, Integer>>();
			for (int type = 0; type < 3; type++) {
				counts.add(new TreeMap<Integer, Integer>());
			}
			for (JSONObject film : objects(data, "films")) {
				for (JSONArray role : personFilms(person, film)) {
					Map<Integer, Integer> byType = counts.get(filmType(film));
					byType.put(role.getInt(0), byType.containsKey(role.getInt(0)) ? byType.get(role.getInt(0)) + 1 : 1);
				}
			}
			JSONArray answer = new JSONArray();
			for (Map<Integer, Integer> byType : counts) {
				JSONArray rows = new JSONArray();
				for (Map.Entry<Integer, Integer> count : byType.entrySet()) {
					rows.put(array(count.getKey(), count.getValue()));
				}
				answer.put(rows);
			}
			return answer + CATALOGUE_HINT;
		});

		server.calls.put("getBornTodayPersons", request -> {
			JSONArray rows = new JSONArray();
			for (JSONObject person : objects(data, "persons")) {
				if (birthDate(person).endsWith(day(0).substring(4))) {
					rows.put(array(person.getLong("id"), person.getString("name"), person.getString("imagePath"), birthDate(person),
							person.opt("deathDate")));
				}
			}
			return rows + CATALOGUE_HINT;
		});

		server.calls.put("getUserFriendsPersonVotesByPerson", request -> {
			long personId = server.byIdOrException("persons", request.id(0)).getLong("id");
			JSONArray rows = new JSONArray();
			for (JSONObject friend : friends(server, request.user())) {
				JSONObject vote = vote(friend, "personVotes", "person", personId);
				if (vote != null) {
					rows.put(array(friend.getLong("id"), vote.getInt("rate"), vote.getInt("fav")));
				}
			}
			return rows + USER_HINT;
		});

		// [filmId, rate, "comment", fav], ...: the rated films leave the want-to-see list.
		server.calls.put("addUserFilmVote", request -> {
			JSONObject user = request.user();
			boolean wishesChanged = false;
			for (Object item : request.args) {
				List<?> vote = item instanceof List ? (List<?>) item : null;
				if (vote == null || vote.size() < 4 || !(vote.get(0) instanceof Long) || !(vote.get(1) instanceof Long)
						|| (Long) vote.get(1) < 1 || (Long) vote.get(1) > 10) {
					throw new MethodException("InvalidArgument", item);
				}
				long filmId = server.byIdOrException("films", (Long) vote.get(0)).getLong("id");
				JSONObject saved = vote(user, "filmVotes", "film", filmId);
				if (saved == null) {
					user.getJSONArray("filmVotes").put(saved = new JSONObject().put("film", filmId).put("seen", JSONObject.NULL));
				}
				saved.put("rate", vote.get(1)).put("comment", vote.get(2) == null ? JSONObject.NULL : vote.get(2))
						.put("fav", Long.valueOf(1).equals(vote.get(3)) ? 1 : 0).put("time", System.currentTimeMillis() / 1000);
				wishesChanged |= remove(user, "wantToSee", "film", filmId);
			}
			long userId = user.getLong("id");
			return array(server.raiseVersion("filmVotes:" + userId),
					wishesChanged ? server.raiseVersion("wantToSee:" + userId) : server.version("wantToSee:" + userId)).toString();
		});

		server.calls.put("updateUserFilmVoteDate", request -> {
			JSONObject user = request.user();
			JSONObject vote = vote(user, "filmVotes", "film", request.id(0));
			String seen = request.arg(1) == null ? null : String.valueOf(request.arg(1));
			if (vote == null || seen != null && !seen.matches("\\d{4}(-\\d{2}(-\\d{2})?)?")) {
				throw new MethodException(vote == null ? "NotFound" : "InvalidArgument", vote == null ? request.arg(0) : seen);
			}
			vote.put("seen", seen == null ? JSONObject.NULL : seen);
			return array(server.raiseVersion("filmVotes:" + user.getLong("id"))).toString();
		});

		server.calls.put("removeUserFilmVote", request -> {
			JSONObject user = request.user();
			if (!remove(user, "filmVotes", "film", request.id(0))) {
				throw new MethodException("NotFound", request.arg(0));
			}
			return array(server.raiseVersion("filmVotes:" + user.getLong("id"))).toString();
		});

		// [filmId, level]: 1..5 want, -1 don't want, 0 neither.
		server.calls.put("addUserFilmWantToSee", request -> {
			JSONObject user = request.user();
			long filmId = server.byIdOrException("films", request.id(0)).getLong("id");
			long level = request.id(1);
			if (level < -1 || level > 5) {
				throw new MethodException("InvalidArgument", level);
			}
			remove(user, "wantToSee", "film", filmId);
			if (level != 0) {
				user.getJSONArray("wantToSee").put(new JSONObject().put("film", filmId).put("level", level)
						.put("time", System.currentTimeMillis() / 1000));
			}
			return array(server.raiseVersion("wantToSee:" + user.getLong("id"))).toString();
		});

		// [personId, rate or null, fav]
		server.calls.put("addUserPersonVote", request -> {
			JSONObject user = request.user();
			long personId = server.byIdOrException("persons", request.id(0)).getLong("id");
			long rate = request.arg(1) == null ? -1 : request.id(1);
			if (rate == 0 || rate < -1 || rate > 10) {
				throw new MethodException("InvalidArgument", rate);
			}
			remove(user, "personVotes", "person", personId);
			user.getJSONArray("personVotes").put(new JSONObject().put("person", personId).put("rate", rate)
					.put("fav", Long.valueOf(1).equals(request.arg(2)) ? 1 : 0).put("time", System.currentTimeMillis() / 1000));
			return array(server.raiseVersion("personVotes:" + user.getLong("id"))).toString();
		});

		server.calls.put("removeUserPersonVote", request -> {
			JSONObject user = request.user();
			if (!remove(user, "personVotes", "person", request.id(0))) {
				throw new MethodException("NotFound", request.arg(0));
			}
			return array(server.raiseVersion("personVotes:" + user.getLong("id"))).toString();
		});

		// The recommendation files of the logged user (session cookie): "<filmId>\c<percent>" records
		// joined by "\a", for the films in cinemas and the films on TV.
		server.handle("/data/cinematicRecommendationsSplitString", exchange -> recommendations(server, exchange, true));
		server.handle("/data/tvRecommendationsSplitString", exchange -> recommendations(server, exchange, false));
	}

	private static void recommendations(StandInServer server, com.sun.net.httpserver.HttpExchange exchange, boolean cinemas)
			throws java.io.IOException {
		StringBuilder body = new StringBuilder();
		synchronized (server) {
			Long userId = server.sessions.get(StandInServer.cookies(exchange).get(StandInServer.SESSION_COOKIE));
			try {
				for (JSONObject film : userId == null ? new ArrayList<JSONObject>() : cinemas ? cinemaFilms(server) : tvFilms(server)) {
					body.append(body.length() == 0 ? "" : "\\a").append(film.getLong("id")).append("\\c")
							.append(recommendation(server, server.byId("users", userId), film));
				}
			} catch (Exception e) {
				throw new java.io.IOException(e);
			}
		}
		StandInServer.send(exchange, "text/plain; charset=utf-8", body.toString().getBytes("UTF-8"));
	}

	static List<JSONObject> cinemaFilms(StandInServer server) throws Exception {
		List<JSONObject> films = new ArrayList<JSONObject>();
		for (JSONObject cinema : objects(server.data, "cinemas")) {
			JSONArray shows = cinema.getJSONArray("shows");
			for (int i = 0; i < shows.length(); i++) {
				JSONObject film = server.byId("films", shows.getJSONArray(i).getLong(0));
				if (!films.contains(film)) {
					films.add(film);
				}
			}
		}
		return films;
	}

	static List<JSONObject> tvFilms(StandInServer server) throws Exception {
		List<JSONObject> films = new ArrayList<JSONObject>();
		for (JSONObject channel : objects(server.data, "channels")) {
			JSONArray schedule = channel.getJSONArray("schedule");
			for (int i = 0; i < schedule.length(); i++) {
				JSONObject film = schedule.getJSONArray(i).isNull(2) ? null : server.byId("films", schedule.getJSONArray(i).getLong(2));
				if (film != null && !films.contains(film)) {
					films.add(film);
				}
			}
		}
		return films;
	}

	/**
	 * The user's taste for a film: the user's own rate when they rated it, else the mean of their
	 * rates of films that share a genre with it, else the film's mean rate; times ten.
	 */
	static int recommendation(StandInServer server, JSONObject user, JSONObject film) throws Exception {
		JSONObject own = vote(user, "filmVotes", "film", film.getLong("id"));
		if (own != null) {
			return own.getInt("rate") * 10;
		}
		int sum = 0;
		int count = 0;
		for (JSONObject vote : objects(user, "filmVotes")) {
			JSONArray genres = server.byIdOrException("films", vote.getLong("film")).getJSONArray("genreIds");
			for (int i = 0; i < genres.length(); i++) {
				if (contains(film.getJSONArray("genreIds"), genres.getLong(i))) {
					sum += vote.getInt("rate");
					count++;
					break;
				}
			}
		}
		return count > 0 ? Math.round(sum * 10f / count) : (int) Math.round(film.getDouble("rate") * 10);
	}

	/** The app counts film types from 0 (film, serial, game); data.json from 1. */
	static int filmType(JSONObject film) {
		return film.optInt("type", 1) - 1;
	}

	/** The film's persons: [assocType, personId, assocName]. */
	static List<JSONArray> filmPersons(JSONObject film) throws Exception {
		List<JSONArray> persons = new ArrayList<JSONArray>();
		JSONArray array = film.getJSONArray("persons");
		for (int i = 0; i < array.length(); i++) {
			persons.add(array.getJSONArray(i));
		}
		return persons;
	}

	/** The person's roles in the film. */
	static List<JSONArray> personFilms(JSONObject person, JSONObject film) throws Exception {
		List<JSONArray> roles = new ArrayList<JSONArray>();
		for (JSONArray role : filmPersons(film)) {
			if (role.getLong(1) == person.getLong("id")) {
				roles.add(role);
			}
		}
		return roles;
	}

	/** [(assocType,) personId, assocName, assocAttributes, personName, personImagePath] */
	static JSONArray personRow(StandInServer server, JSONArray role, boolean withType) throws Exception {
		JSONObject person = server.byIdOrException("persons", role.getLong(1));
		JSONArray row = withType ? array(role.getInt(0)) : new JSONArray();
		for (Object value : new Object[] {person.getLong("id"), role.opt(2), null, person.getString("name"), person.opt("imagePath")}) {
			row.put(value == null ? JSONObject.NULL : value);
		}
		return row;
	}

	/** The birth date; a person with "birthdayInDays" has their birthday that many days from today. */
	static String birthDate(JSONObject person) throws Exception {
		return person.has("birthdayInDays") ? person.getString("birthDate").substring(0, 4) + day(person.getInt("birthdayInDays")).substring(4)
				: person.optString("birthDate", null);
	}

	static List<JSONObject> friends(StandInServer server, JSONObject user) throws Exception {
		List<JSONObject> friends = new ArrayList<JSONObject>();
		JSONArray ids = user.getJSONArray("friends");
		for (int i = 0; i < ids.length(); i++) {
			friends.add(server.byIdOrException("users", ids.getLong(i)));
		}
		return friends;
	}

	/** The user's entry of the list (filmVotes, wantToSee, personVotes) for the id, or null. */
	static JSONObject vote(JSONObject user, String list, String key, long id) {
		for (JSONObject vote : objects(user, list)) {
			if (vote.optLong(key) == id) {
				return vote;
			}
		}
		return null;
	}

	static boolean remove(JSONObject user, String list, String key, long id) throws Exception {
		JSONArray array = user.getJSONArray(list);
		for (int i = 0; i < array.length(); i++) {
			if (array.getJSONObject(i).getLong(key) == id) {
				array.remove(i);
				return true;
			}
		}
		return false;
	}

	/** The items from offset "from" up to "to" (exclusive). */
	static <T> List<T> page(List<T> items, long from, long to) {
		return items.subList((int) Math.min(from, items.size()), (int) Math.max(Math.min(from, items.size()), Math.min(to, items.size())));
	}
}
