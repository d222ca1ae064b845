// Part of the stand-in API server: the calls of TV schedules and the favourite channels.
package standin;

import static standin.StandInServer.array;
import static standin.StandInServer.day;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandInServer.MethodException;
import standin.StandInServer.Request;

class TvCalls {

	static void register(final StandInServer server) {
		// A channel's programme for a day of getTvScheduleDays; other days have none.
		server.calls.put("getTvSchedule", request -> {
			JSONObject channel = server.byIdOrException("channels", request.id(0));
			String day = CinemaCalls.dayArg(request, 1);
			JSONArray seances = new JSONArray();
			if (day.compareTo(day(-1)) >= 0 && day.compareTo(day(6)) <= 0) {
				for (JSONArray seance : StartCalls.schedule(channel, day)) {
					JSONObject film = seance.isNull(5) ? null : server.byId("films", seance.getLong(5));
					seances.put(array(seance.get(0), seance.get(1), seance.get(2), seance.get(3), seance.get(4), seance.get(5),
							film == null ? null : film.opt("year"), film == null ? null : film.opt("duration"),
							film == null ? null : film.opt("imagePath")));
				}
			}
			return seances + StartCalls.CATALOGUE_HINT;
		});

		server.calls.put("addUserFavouriteChannels", request -> changeFavourites(server, request, true));
		server.calls.put("removeUserFavouriteChannels", request -> changeFavourites(server, request, false));
	}

	/** Adds or removes the channels of the first argument, a list of ids; answers the new version. */
	static String changeFavourites(StandInServer server, Request request, boolean add) throws Exception {
		JSONObject user = request.user();
		if (!(request.arg(0) instanceof List)) {
			throw new MethodException("InvalidArgument", request.arg(0));
		}
		JSONArray favourites = user.getJSONArray("favouriteChannels");
		for (Object id : (List<?>) request.arg(0)) {
			if (!(id instanceof Long)) {
				throw new MethodException("InvalidArgument", id);
			}
			server.byIdOrException("channels", (Long) id);
		}
		for (Object id : (List<?>) request.arg(0)) {
			boolean present = StartCalls.contains(favourites, (Long) id);
			if (add && !present) {
				favourites.put(id);
			}
			if (!add) {
				StartCalls.removeAll(favourites, (Long) id);
			}
		}
		return array(server.raiseVersion("favouriteChannels:" + user.getLong("id"))).toString();
	}
}
