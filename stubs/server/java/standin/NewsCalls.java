// Part of the stand-in API server: the calls of news and their comments, rankings, upcoming films and live search.
package standin;

import static standin.StandInServer.array;
import static standin.StartCalls.objects;
import static standin.StartCalls.sorted;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInServer.MethodException;

class NewsCalls {

	static final int NEWS_PAGE = 2;
	static final int COMMENTS_PAGE = 2;
	static final String NEWS_HINT = " t:600";
	/** Live search: the literal two-character sequences the app splits on, not control characters. */
	static final String RECORD = "\\a";
	static final String FIELD = "\\c";
	static final int LIVE_RESULTS = 10;
	/** The app's association types (util.AssocTypeUtil, 1-13) as live search's occupation codes. */
	static final int[] OCCUPATION = {0, 2, 1, 4, 3, 17, 6, 21, 20, 7, 10, 12, 19, 22};

	static void register(final StandInServer server) {
		final JSONObject data = server.data;

		server.calls.put("getNewsList", request -> {
			List<JSONObject> news = newestFirst(objects(data, "news"), "daysAgo");
			int from = Math.min((int) request.id(0) * NEWS_PAGE, news.size());
			return StartCalls.list(news.subList(from, Math.min(from + NEWS_PAGE, news.size())),
					item -> array(item.getLong("id"), item.getString("title"), item.getString("lead"), published(item),
							item.getString("imagePath"), item.get("type"))) + NEWS_HINT;
		});

		server.calls.put("getNews", request -> {
			JSONObject item = server.byIdOrException("news", request.id(0));
			return array(item.getString("title"), item.getString("lead"), item.getString("content"), published(item),
					item.getString("imagePath"), objects(item, "comments").size(), item.optJSONArray("source"),
					item.optJSONArray("author")) + NEWS_HINT;
		});

		server.calls.put("getNewsComments", request -> {
			List<JSONObject> comments = newestFirst(objects(server.byIdOrException("news", request.id(0)), "comments"),
					"minutesAgo");
			int from = Math.min((int) request.id(1) * COMMENTS_PAGE, comments.size());
			return StartCalls.list(comments.subList(from, Math.min(from + COMMENTS_PAGE, comments.size())), comment -> {
				JSONObject user = comment.isNull("user") ? null : server.byIdOrException("users", comment.getLong("user"));
				return array(user == null ? null : user.getLong("id"), user == null ? null : user.opt("imagePath"),
						user == null ? comment.opt("name") : user.getString("nick"), comment.getString("text"),
						System.currentTimeMillis() - comment.getLong("minutesAgo") * 60000);
			}) + NEWS_HINT;
		});

		// Films (not serials or games) with votes, by their average rate, optionally of one genre.
		server.calls.put("getRankingFilms", request -> {
			if (!"top_100_films_world".equals(request.arg(0))) {
				throw new MethodException("InvalidArgument", request.arg(0));
			}
			Long genre = request.arg(1) == null ? null : request.id(1);
			if (genre != null && !hasGenre(data.getJSONArray("genres"), genre)) {
				throw new MethodException("NotFound", genre);
			}
			List<JSONObject> films = new ArrayList<JSONObject>();
			for (JSONObject film : sorted(objects(data, "films"), "rate")) {
				if (film.getInt("type") == 1 && film.getInt("votes") > 0 && (genre == null || StartCalls.contains(film.getJSONArray("genreIds"), genre))) {
					films.add(film);
				}
			}
			JSONArray ranking = new JSONArray();
			for (int i = 0; i < films.size() && i < 100; i++) {
				JSONObject film = films.get(i);
				ranking.put(array(film.getLong("id"), film.getDouble("rate"), i + 1, i + 1, film.getInt("votes")));
			}
			return ranking + StartCalls.CATALOGUE_HINT;
		});

		server.handle("/search/live", exchange -> {
			String query = null;
			for (String param : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
				if (param.startsWith("q=")) {
					query = URLDecoder.decode(param.substring(2), "UTF-8").trim().toLowerCase(Locale.ROOT);
				}
			}
			if (query == null) {
				exchange.sendResponseHeaders(400, -1);
				exchange.close();
				return;
			}
			try {
				StandInServer.send(exchange, "text/plain; charset=utf-8", liveSearch(server, query).getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		});

		for (final String page : StartCalls.keys(data.optJSONObject("pages"))) {
			server.handle(page, exchange -> {
				JSONArray texts = data.optJSONObject("pages").optJSONArray(page);
				String html = "<html><head><meta charset=\"utf-8\"><title>" + texts.optString(0) + "</title></head><body><h1>"
						+ texts.optString(0) + "</h1><p>" + texts.optString(1) + "</p></body></html>";
				StandInServer.send(exchange, "text/html; charset=utf-8", html.getBytes("UTF-8"));
			});
		}
	}

	static boolean hasGenre(JSONArray genres, long id) throws JSONException {
		for (int i = 0; i < genres.length(); i++) {
			if (genres.getJSONArray(i).getLong(0) == id) {
				return true;
			}
		}
		return false;
	}

	static List<JSONObject> newestFirst(List<JSONObject> items, final String age) {
		Collections.sort(items, Comparator.comparing((JSONObject item) -> item.optLong(age)));
		return items;
	}

	/** 8:00 on the day the item is that many days old. */
	static long published(JSONObject item) throws JSONException {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, -item.getInt("daysAgo"));
		calendar.set(Calendar.HOUR_OF_DAY, 8);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	/**
	 * Films (f film, s serial, g game), persons (p) and cinemas (c) whose title or name holds the
	 * query, most voted first, as records of fields.
	 */
	static String liveSearch(StandInServer server, String query) throws JSONException {
		List<String> records = new ArrayList<String>();
		for (JSONObject film : sorted(objects(server.data, "films"), "votes")) {
			if (film.getString("title").toLowerCase(Locale.ROOT).contains(query)
					|| film.getString("originalTitle").toLowerCase(Locale.ROOT).contains(query)) {
				boolean translated = !film.getString("originalTitle").equals(film.getString("title"));
				List<String> fields = new ArrayList<String>();
				Collections.addAll(fields, film.getInt("type") == 2 ? "s" : film.getInt("type") == 3 ? "g" : "f",
						String.valueOf(film.getLong("id")), film.getString("imagePath"), film.getString("originalTitle"),
						translated ? film.getString("title") : "", "", String.valueOf(film.getInt("year")));
				JSONArray persons = film.getJSONArray("persons");
				for (int i = 0; i < persons.length(); i++) {
					fields.add(server.byId("persons", persons.getJSONArray(i).getLong(1)).getString("name"));
				}
				records.add(String.join(FIELD, fields));
			}
		}
		for (JSONObject person : sorted(objects(server.data, "persons"), "votes")) {
			if (person.getString("name").toLowerCase(Locale.ROOT).contains(query)) {
				// Known for the most voted film the person is in, in the role they have there.
				JSONObject knownFor = null;
				int assocType = 0;
				for (JSONObject film : sorted(objects(server.data, "films"), "votes")) {
					JSONArray persons = film.getJSONArray("persons");
					for (int i = 0; knownFor == null && i < persons.length(); i++) {
						if (persons.getJSONArray(i).getLong(1) == person.getLong("id")) {
							knownFor = film;
							assocType = persons.getJSONArray(i).getInt(0);
						}
					}
				}
				records.add(String.join(FIELD, "p", String.valueOf(person.getLong("id")), person.getString("imagePath"),
						person.getString("name"), person.isNull("sex") ? "" : String.valueOf(person.getInt("sex")),
						String.valueOf(assocType < OCCUPATION.length ? OCCUPATION[assocType] : 0),
						knownFor == null ? "" : knownFor.getString("title")));
			}
		}
		for (JSONObject cinema : objects(server.data, "cinemas")) {
			if (cinema.getString("name").toLowerCase(Locale.ROOT).contains(query)) {
				records.add(String.join(FIELD, "c", String.valueOf(cinema.getLong("id")), cinema.getString("name"),
						server.byId("cities", cinema.getLong("cityId")).getString("name"), cinema.getString("address")));
			}
		}
		return String.join(RECORD, records.subList(0, Math.min(LIVE_RESULTS, records.size())));
	}
}
