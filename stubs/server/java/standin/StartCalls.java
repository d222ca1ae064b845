// Part of the stand-in API server: the calls of the app's start and home screens, the login and
// logout, and the logged user's data that the app loads after them.
package standin;

import static standin.StandInServer.array;
import static standin.StandInServer.day;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandInServer.MethodException;
import standin.StandInServer.Request;
import standin.StandInServer.ResponseException;

class StartCalls {

	/** Versioned lists carry no cache hint: the app asks each time and gets "null" while current. */
	static final String CATALOGUE_HINT = " t:3600";
	static final String USER_HINT = " ts:300";

	static void register(final StandInServer server) {
		final JSONObject data = server.data;

		// The data holds the ad addresses as paths on this server; the app needs them whole.
		server.calls.put("getAds", request -> {
			JSONArray pairs = new JSONArray(data.getJSONArray("ads").toString());
			for (int i = 0; i < pairs.length(); i++) {
				if (pairs.getJSONArray(i).optString(1).startsWith("/")) {
					pairs.getJSONArray(i).put(1, request.base + pairs.getJSONArray(i).getString(1));
				}
			}
			return pairs.toString();
		});

		server.calls.put("getAllCities", request -> versioned(server, request, 0, "cities", list(data, "cities",
				city -> array(city.getLong("id"), city.getString("name")))));

		server.calls.put("getAllCinemas", request -> versioned(server, request, 0, "cinemas", list(data, "cinemas",
				cinema -> array(cinema.getLong("id"), cinema.getString("name"), cinema.getDouble("lat"), cinema.getDouble("lng"),
						cinema.getLong("cityId"), cinema.getString("address"), cinema.getString("phone")))));

		server.calls.put("getAllChannels", request -> versioned(server, request, 0, "channels", list(data, "channels",
				channel -> array(channel.getLong("id"), channel.getString("name"), channel.opt("imagePath"),
						channel.getInt("dayStartHour")))));

		server.calls.put("getConfiguration", request -> {
			if (!"urlPrefixes".equals(request.arg(0))) {
				throw new MethodException("InvalidArgument", request.arg(0));
			}
			JSONArray configuration = new JSONArray();
			String[][] images = {{"filmImageUrl", "film"}, {"filmPhotoUrl", "photo"}, {"personImageUrl", "person"},
					{"userImageUrl", "user"}, {"channelImageUrl", "channel"}, {"newsImageUrl", "news"},
					{"videoImageUrl", "video"}, {"captchaImageUrl", "captcha"}};
			for (String[] image : images) {
				configuration.put(array(image[0], request.image(image[1], "")));
			}
			configuration.put(array("forumUrl", request.base + "/forum"));
			JSONObject values = data.getJSONObject("configuration");
			configuration.put(array("fbConnectAppId", values.getString("fbConnectAppId")));
			configuration.put(array("mainGenres", data.getJSONArray("genres").toString()));
			configuration.put(array("recommendations.votes.requirement", values.getString("recommendations.votes.requirement")));
			configuration.put(array("advert.interval.home", values.getString("advert.interval.home")));
			return configuration + CATALOGUE_HINT;
		});

		server.calls.put("login", request -> {
			JSONObject user = AccountCalls.byLogin(data, request.arg(0));
			if (user != null && user.getString("password").equals(request.arg(1))) {
				server.newSession(user.getLong("id"), Long.valueOf(1).equals(request.arg(2)), request);
				request.userId = user.getLong("id");
				return loginArray(user).toString();
			}
			throw new ResponseException(0, "badCreadentials");
		});

		server.calls.put("logout", request -> {
			server.endSession(request);
			return "";
		});

		server.calls.put("isLoggedUser", request -> request.userId == null ? "null" : loginArray(request.user()).toString());

		server.calls.put("getUserProperties", request -> {
			JSONArray properties = new JSONArray();
			JSONObject values = request.user().getJSONObject("properties");
			for (String key : keys(values)) {
				properties.put(array(key, values.getString(key)));
			}
			return properties + USER_HINT;
		});

		server.calls.put("getUserFavouriteCinemas", request -> versioned(server, request, 0,
				"favouriteCinemas:" + request.user().getLong("id"), request.user().getJSONArray("favouriteCinemas")));

		server.calls.put("getUserFavouriteChannels", request -> versioned(server, request, 0,
				"favouriteChannels:" + request.user().getLong("id"), request.user().getJSONArray("favouriteChannels")));

		server.calls.put("getUserFilmVotes", request -> {
			JSONObject user = targetUser(server, request);
			return versioned(server, request, 1, "filmVotes:" + user.getLong("id"), list(user, "filmVotes",
					vote -> array(vote.getLong("film"), vote.getInt("rate"), vote.opt("comment"), vote.getInt("fav"),
							vote.opt("seen"), FilmCalls.filmType(server.byIdOrException("films", vote.getLong("film"))))));
		});

		server.calls.put("getUserFilmWantToSee", request -> {
			JSONObject user = targetUser(server, request);
			return versioned(server, request, 1, "wantToSee:" + user.getLong("id"), list(user, "wantToSee",
					wish -> array(wish.getLong("film"), wish.opt("time"), wish.getInt("level"),
							FilmCalls.filmType(server.byIdOrException("films", wish.getLong("film"))))));
		});

		server.calls.put("getUserPersonVotes", request -> {
			JSONObject user = targetUser(server, request);
			return versioned(server, request, 1, "personVotes:" + user.getLong("id"), list(user, "personVotes",
					vote -> array(vote.getLong("person"), vote.opt("time"), vote.getInt("rate"), vote.getInt("fav"))));
		});

		server.calls.put("getUserFriends", request -> {
			JSONObject user = request.user();
			JSONArray friends = new JSONArray();
			for (JSONObject friend : FilmCalls.friends(server, user)) {
				friends.put(array(friend.getString("nick"), friend.opt("imagePath"), similarity(user, friend), friend.opt("name"),
						friend.getLong("id"), null, friend.opt("sex"), contains(user.getJSONArray("follow"), friend.getLong("id")) ? 1 : 0));
			}
			return friends + USER_HINT;
		});

		server.calls.put("getUnreadNotificationsCount", request -> array(request.user().getInt("unreadNotifications")) + " t:60");

		server.calls.put("getUnreadFriendVoteFilmEventsCount", request -> {
			JSONObject user = request.user();
			int count = 0;
			for (JSONObject friend : FilmCalls.friends(server, user)) {
				for (JSONObject vote : objects(friend, "filmVotes")) {
					if (vote.optLong("time", 1) > user.optLong("friendEventsReadAt", 0)) {
						count++;
					}
				}
			}
			return array(count) + " t:60";
		});

		server.calls.put("getPopularFilms", request -> list(sorted(objects(data, "films"), "votes"),
				film -> array(film.getString("title"), film.getInt("year"), film.getDouble("rate"), film.getInt("votes"),
						film.opt("duration"), film.opt("imagePath"), film.getLong("id"))) + CATALOGUE_HINT);

		server.calls.put("getPopularPersons", request -> list(sorted(objects(data, "persons"), "votes"),
				person -> array(person.getLong("id"), person.getString("name"), person.getString("imagePath"))) + CATALOGUE_HINT);

		server.calls.put("getMainRecommended", request -> list(objects(data, "mainRecommended"), item -> {
			if ("video".equals(item.getString("type"))) {
				JSONObject video = server.byIdOrException("films", item.getLong("filmId")).getJSONObject("video");
				String url = request.base + video.getString("url");
				return array("video", item.getLong("id"), item.getString("name"), request.image("video", video.getString("image")),
						url, url, url);
			}
			return array(item.getString("type"), item.getLong("id"), item.getString("name"),
					request.image("news", server.byIdOrException("news", item.getLong("id")).getString("imagePath")), "", "", "");
		}) + CATALOGUE_HINT);

		server.calls.put("getUpcommingFilms", request -> {
			String from = request.arg(0) == null ? day(0) : String.valueOf(request.arg(0));
			Map<String, JSONArray> byDay = new TreeMap<String, JSONArray>();
			for (JSONObject film : objects(data, "films")) {
				String premiere = premiere(film);
				if (premiere != null && premiere.compareTo(from) >= 0) {
					if (!byDay.containsKey(premiere)) {
						byDay.put(premiere, new JSONArray());
					}
					byDay.get(premiere).put(array(film.getLong("id"), film.getString("title"), film.getInt("year"),
							film.getString("imagePath"), personName(server, film, 1), personName(server, film, 6)));
				}
			}
			JSONArray days = new JSONArray();
			for (Map.Entry<String, JSONArray> entry : byDay.entrySet()) {
				days.put(array(entry.getKey(), entry.getValue()));
			}
			return days + CATALOGUE_HINT;
		});

		server.calls.put("getPopularTrailers", request -> {
			List<JSONObject> films = new ArrayList<JSONObject>();
			for (JSONObject film : sorted(objects(data, "films"), "votes")) {
				if (film.optJSONObject("video") != null) {
					films.add(film);
				}
			}
			int offset = (int) request.id(0);
			return list(films.subList(Math.min(offset, films.size()), Math.min(offset + (int) request.id(1), films.size())),
					film -> trailer(request, film)) + CATALOGUE_HINT;
		});

		server.calls.put("getTvScheduleDays", request -> {
			JSONArray days = new JSONArray();
			for (int offset = -1; offset <= 6; offset++) {
				days.put(day(offset));
			}
			return days + CATALOGUE_HINT;
		});

		server.calls.put("getTvScheduleRecommendations", request -> {
			String day = String.valueOf(request.arg(0));
			@SuppressWarnings("unchecked")
			List<Object> channels = (List<Object>) request.arg(1);
			JSONArray ids = channels == null || channels.isEmpty() ? null : new JSONArray(channels);
			if (ids == null && request.userId != null) {
				ids = request.user().getJSONArray("favouriteChannels");
			}
			List<JSONArray> seances = new ArrayList<JSONArray>();
			for (JSONObject channel : objects(data, "channels")) {
				if (ids == null || ids.length() == 0 || contains(ids, channel.getLong("id"))) {
					for (JSONArray seance : schedule(channel, day)) {
						if (seance.getInt(4) == 1) {
							JSONObject film = server.byId("films", seance.getLong(5));
							seances.add(array(seance.getLong(0), seance.getString(1), seance.opt(2), channel.getLong("id"),
									seance.getString(3), 1, film.getLong("id"), film.opt("imagePath"), film.getInt("year"),
									film.opt("duration")));
						}
					}
				}
			}
			Collections.sort(seances, Comparator.comparing(seance -> seance.optString(4)));
			return new JSONArray(seances) + CATALOGUE_HINT;
		});

		server.calls.put("getFilmsInfoShort", request -> {
			JSONArray films = new JSONArray();
			for (Object id : (List<?>) request.arg(0)) {
				JSONObject film = id instanceof Long ? server.byId("films", (Long) id) : null;
				films.put(film == null ? JSONObject.NULL : array(film.getString("title"), film.getInt("year"),
						film.getDouble("rate"), film.getInt("votes"), film.opt("duration"), film.opt("imagePath")));
			}
			return films + CATALOGUE_HINT;
		});

		server.calls.put("getUsersInfoShort", request -> {
			JSONArray users = new JSONArray();
			for (Object id : (List<?>) request.arg(0)) {
				JSONObject user = id instanceof Long ? server.byId("users", (Long) id) : null;
				users.put(user == null ? JSONObject.NULL : array(user.getString("nick"), user.opt("imagePath"), user.getLong("id")));
			}
			return users + CATALOGUE_HINT;
		});
	}

	interface Row {
		JSONArray row(JSONObject object) throws Exception;
	}

	static List<JSONObject> objects(JSONObject parent, String list) {
		List<JSONObject> objects = new ArrayList<JSONObject>();
		JSONArray array = parent.optJSONArray(list);
		for (int i = 0; array != null && i < array.length(); i++) {
			objects.add(array.optJSONObject(i));
		}
		return objects;
	}

	static JSONArray list(JSONObject parent, String list, Row row) throws Exception {
		return list(objects(parent, list), row);
	}

	static JSONArray list(List<JSONObject> objects, Row row) throws Exception {
		JSONArray rows = new JSONArray();
		for (JSONObject object : objects) {
			rows.put(row.row(object));
		}
		return rows;
	}

	static List<JSONObject> sorted(List<JSONObject> objects, final String descendingBy) {
		Collections.sort(objects, Comparator.comparing((JSONObject object) -> object.optDouble(descendingBy)).reversed());
		return objects;
	}

	static List<String> keys(JSONObject object) {
		List<String> keys = new ArrayList<String>();
		for (java.util.Iterator<String> it = object.keys(); it.hasNext();) {
			keys.add(it.next());
		}
		Collections.sort(keys);
		return keys;
	}

	static boolean contains(JSONArray ids, long id) {
		for (int i = 0; i < ids.length(); i++) {
			if (ids.optLong(i) == id) {
				return true;
			}
		}
		return false;
	}

	/** Removes each entry of the id; answers how many there were. */
	static int removeAll(JSONArray ids, long id) throws Exception {
		int removed = 0;
		for (int i = ids.length() - 1; i >= 0; i--) {
			if (ids.getLong(i) == id) {
				ids.remove(i);
				removed++;
			}
		}
		return removed;
	}

	/** "null" when the client has the current version of the list, else [version, items...]. */
	static String versioned(StandInServer server, Request request, int versionArg, String list, JSONArray items) {
		int version = server.version(list);
		if (Long.valueOf(version).equals(request.arg(versionArg))) {
			return "null";
		}
		JSONArray answer = array(version);
		for (int i = 0; i < items.length(); i++) {
			answer.put(items.opt(i));
		}
		return answer.toString();
	}

	/** The user that the first argument names; null means the logged user. */
	static JSONObject targetUser(StandInServer server, Request request) throws Exception {
		return request.arg(0) == null ? request.user() : server.byIdOrException("users", request.id(0));
	}

	/** The app's login array. */
	static JSONArray loginArray(JSONObject user) throws Exception {
		return array(user.getString("nick"), user.opt("imagePath"), user.opt("name"), user.getLong("id"), user.opt("sex"),
				user.opt("birthday"), user.getInt("rodoAccepted"), user.getInt("personalizedAds"), user.getInt("marketing"));
	}

	/** 100 for the same rates on the films both rated, 10 points less for each point of difference. */
	static Object similarity(JSONObject user, JSONObject friend) throws Exception {
		int common = 0;
		int difference = 0;
		for (JSONObject mine : objects(user, "filmVotes")) {
			for (JSONObject theirs : objects(friend, "filmVotes")) {
				if (mine.getLong("film") == theirs.getLong("film")) {
					common++;
					difference += Math.abs(mine.getInt("rate") - theirs.getInt("rate"));
				}
			}
		}
		return common == 0 ? null : Math.max(0, 100 - 10 * difference / common);
	}

	/** The country premiere, or a day counted from today for films still to come. */
	static String premiere(JSONObject film) throws Exception {
		return film.has("premiereInDays") ? day(film.getInt("premiereInDays"))
				: film.isNull("premiereCountry") ? null : film.getString("premiereCountry");
	}

	/** The first person of the film in the given association (1 director, 6 actor), or "". */
	static String personName(StandInServer server, JSONObject film, int assocType) throws Exception {
		JSONArray persons = film.getJSONArray("persons");
		for (int i = 0; i < persons.length(); i++) {
			if (persons.getJSONArray(i).getInt(0) == assocType) {
				return server.byId("persons", persons.getJSONArray(i).getLong(1)).getString("name");
			}
		}
		return "";
	}

	static JSONArray trailer(Request request, JSONObject film) throws Exception {
		JSONObject video = film.getJSONObject("video");
		String premiere = premiere(film);
		return array(film.getString("title"), premiere == null ? day(0) : premiere, film.getLong("id"),
				request.image("video", video.getString("image")), request.base + video.getString("url"),
				film.getString("imagePath"), "", null, null, video.opt("ageRestriction"));
	}

	/**
	 * A channel's programme for a day, the same every day: [seanceId, title, description, "HH:mm",
	 * seanceType, filmId].
	 */
	static List<JSONArray> schedule(JSONObject channel, String day) throws Exception {
		List<JSONArray> seances = new ArrayList<JSONArray>();
		JSONArray template = channel.getJSONArray("schedule");
		for (int i = 0; i < template.length(); i++) {
			JSONArray item = template.getJSONArray(i);
			long id = channel.getLong("id") * 10000000000L + Long.parseLong(day.replace("-", "")) * 100 + i;
			seances.add(array(id, item.getString(1), item.opt(4), item.getString(0), item.getInt(3), item.opt(2)));
		}
		return seances;
	}
}
