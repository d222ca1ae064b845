// Part of the stand-in API server: the calls of trailers, the site's own productions, video categories and the pre-roll ad.
// The ad service is a plain stand-in at /ad/ on this server: one ad (data "videoAd") whose JSON is what
// the app's BBJsonConverter reads, a placeholder for its film and page, and report addresses it records.
package standin;

import static standin.StandInServer.array;
import static standin.StandInServer.day;
import static standin.StartCalls.CATALOGUE_HINT;
import static standin.StartCalls.list;
import static standin.StartCalls.objects;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInServer.MethodException;
import standin.StandInServer.Request;

public class VideoCalls {

	private static final Map<StandInServer, List<String>> AD_REPORTS = new WeakHashMap<StandInServer, List<String>>();

	static void register(final StandInServer server) {
		final JSONObject data = server.data;
		final List<String> reports = new ArrayList<String>();
		synchronized (AD_REPORTS) {
			AD_REPORTS.put(server, reports);
		}

		server.calls.put("getTrailers", request -> list(page(request, newest(data), 0),
				trailer -> trailer(server, request, trailer)) + CATALOGUE_HINT);

		server.calls.put("getRecommendedTrailers", request -> {
			List<JSONObject> recommended = new ArrayList<JSONObject>();
			for (JSONObject trailer : objects(data, "trailers")) {
				if (trailer.optBoolean("recommended")) {
					recommended.add(trailer);
				}
			}
			return list(page(request, recommended, 0), trailer -> trailer(server, request, trailer)) + CATALOGUE_HINT;
		});

		server.calls.put("getVideoConfiguration", request -> list(data, "videoCategories",
				category -> array(category.getString("id"), category.getString("name"), category.getString("description")))
				+ CATALOGUE_HINT);

		// [version, total, video...]; "null" while the client's version of the category is current (no
		// cache hint, as for the other versioned lists).
		server.calls.put("getSytanorProductions", request -> {
			String category = String.valueOf(request.arg(1));
			boolean known = false;
			for (JSONObject item : objects(data, "videoCategories")) {
				known |= item.getString("id").equals(category);
			}
			if (!known) {
				throw new MethodException("NotFound", category);
			}
			int version = server.version("productions:" + category);
			if (Long.valueOf(version).equals(request.arg(0))) {
				return "null";
			}
			List<JSONObject> videos = new ArrayList<JSONObject>();
			for (JSONObject video : objects(data, "productions")) {
				if (video.getString("category").equals(category)) {
					videos.add(video);
				}
			}
			JSONArray answer = array(version, videos.size());
			for (JSONObject video : page(request, videos, 2)) {
				answer.put(array(video.getString("title"), day(-video.getInt("daysAgo")),
						request.image("video", "/v/p" + video.getLong("id") + ".1.jpg"), request.base + video.getString("url"),
						path(request, video, "hd"), path(request, video, "p480"), video.opt("ageRestriction")));
			}
			return answer.toString();
		});

		server.handle("/ad/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
			if (path.equals("/ad/video")) {
				try {
					StandInServer.send(exchange, "application/json; charset=utf-8", adJson(data.getJSONObject("videoAd"), base).getBytes("UTF-8"));
				} catch (JSONException e) {
					throw new IOException(e);
				}
			} else if (path.startsWith("/ad/report/")) {
				synchronized (reports) {
					reports.add(path.substring("/ad/report/".length()));
				}
				StandInServer.send(exchange, "text/plain", new byte[0]);
			} else if (path.endsWith(".mp4")) {
				// A placeholder: the device here (Robolectric's MediaPlayer) reads no frames.
				StandInServer.send(exchange, "video/mp4", new byte[0]);
			} else {
				StandInServer.send(exchange, "text/html; charset=utf-8", "<html><body>Reklamodawca</body></html>".getBytes("UTF-8"));
			}
		});
	}

	/** The ad as the ad server's JSON: its film, its page, skipping after some seconds and the reports. */
	static String adJson(JSONObject ad, String base) throws JSONException {
		return new JSONObject()
				.put("adMovieUrl", base + ad.getString("adMovieUrl"))
				.put("redirectUrl", base + ad.getString("redirectUrl"))
				.put("allowSkip", new JSONObject().put("enabled", true).put("afterSecond", ad.getInt("skipAfterSecond"))
						.put("skipSecondReplaceToken", "[s]").put("reportUrl", base + "/ad/report/skip"))
				.put("onloadReport", new JSONObject().put("url", base + "/ad/report/load")).toString();
	}

	/** The ad reports the server got, e.g. "load", in order. */
	public static List<String> adReports(StandInServer server) {
		synchronized (AD_REPORTS) {
			List<String> reports = AD_REPORTS.get(server);
			synchronized (reports) {
				return new ArrayList<String>(reports);
			}
		}
	}

	/** The site's trailers, newest first. */
	static List<JSONObject> newest(JSONObject data) {
		List<JSONObject> trailers = objects(data, "trailers");
		Collections.sort(trailers, Comparator.comparing((JSONObject trailer) -> trailer.optInt("daysAgo"))
				.thenComparing(trailer -> trailer.optLong("id")));
		return trailers;
	}

	/** The part [offset, offset + limit) that the arguments from the given one ask for. */
	static List<JSONObject> page(Request request, List<JSONObject> items, int offsetArg) throws MethodException {
		long offset = request.id(offsetArg);
		long limit = request.id(offsetArg + 1);
		if (offset < 0 || limit < 0) {
			throw new MethodException("InvalidArgument", offset + "," + limit);
		}
		return items.subList((int) Math.min(offset, items.size()), (int) Math.min(offset + limit, items.size()));
	}

	/** The app's trailer row, as getPopularTrailers has it; the poster is a path under filmImageUrl. */
	static JSONArray trailer(StandInServer server, Request request, JSONObject trailer) throws Exception {
		JSONObject film = server.byIdOrException("films", trailer.getLong("filmId"));
		return array(trailer.getString("title"), day(-trailer.getInt("daysAgo")), film.getLong("id"),
				request.image("video", "/v/t" + trailer.getLong("id") + ".1.jpg"), request.base + trailer.getString("url"),
				film.getString("imagePath"), "", path(request, trailer, "hd"), path(request, trailer, "p480"),
				trailer.opt("ageRestriction"));
	}

	static String path(Request request, JSONObject item, String key) throws JSONException {
		return item.isNull(key) ? null : request.base + item.getString(key);
	}
}
