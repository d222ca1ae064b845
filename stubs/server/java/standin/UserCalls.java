// Part of the stand-in API server: the calls of the user's votes, want-to-see, friends, wall, notifications and recommendations.
// Wall entries are the users' film votes: a vote holds its "likes" (user ids) and "comments"
// ({user, text, time}); "time" is in seconds. A user's "notifications" and "invitations" are kept
// on the user.
package standin;

import static standin.FilmCalls.friends;
import static standin.FilmCalls.vote;
import static standin.StandInServer.array;
import static standin.StandInServer.day;
import static standin.StartCalls.USER_HINT;
import static standin.StartCalls.contains;
import static standin.StartCalls.list;
import static standin.StartCalls.objects;
import static standin.StartCalls.premiere;
import static standin.StartCalls.removeAll;
import static standin.StartCalls.schedule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandInServer.MethodException;

class UserCalls {

	static final int WANT_TO_SEE_PAGE = 20;
	static final int EVENTS_PAGE = 20;
	static final int COMMENTS_PAGE = 20;
	static final String[] FILM_TYPES = {"film", "serial", "videogame"};

	static void register(final StandInServer server) {
		final JSONObject data = server.data;

		// No cache hint: the list changes with each want-to-see that the user adds or removes.
		server.calls.put("getUserFilmWantToSeeDetails", request -> {
			JSONObject user = request.user();
			String type = String.valueOf(request.arg(0));
			long cityId = request.id(1);
			List<JSONArray> entries = new ArrayList<JSONArray>();
			for (JSONObject wish : objects(user, "wantToSee")) {
				if (wish.getInt("level") <= 0) {
					continue;
				}
				JSONObject film = server.byIdOrException("films", wish.getLong("film"));
				String premiere = premiere(film);
				boolean inCinemas = inCinemas(server, film.getLong("id"), cityId);
				int friends = friendsWanting(server, user, film.getLong("id"));
				if ("upcomming".equals(type) && (premiere == null || premiere.compareTo(day(0)) <= 0)
						|| "showtimes".equals(type) && !inCinemas || "friends".equals(type) && friends == 0) {
					continue;
				}
				JSONArray broadcast = nextBroadcast(server, film.getLong("id"));
				entries.add(array(film.getLong("id"), film.getString("title"), film.opt("originalTitle"), film.opt("year"),
						film.opt("imagePath"), wish.getInt("level"), friendsRate(server, user, film.getLong("id")), inCinemas ? 1 : 0,
						film.opt("premiereWorld"), premiere, broadcast.opt(0), broadcast.opt(1), broadcast.opt(2), friends));
			}
			return new JSONArray(page(entries, (int) request.id(2), WANT_TO_SEE_PAGE)).toString();
		});

		// [filmId, null]: every friend's vote on the film; [filmId, friendId]: that friend's vote.
		server.calls.put("getUserFriendsFilmVotesByFilm", request -> {
			JSONObject user = request.user();
			long filmId = request.id(0);
			JSONArray votes = new JSONArray();
			for (JSONObject friend : friends(server, user)) {
				JSONObject vote = vote(friend, "filmVotes", "film", filmId);
				if (vote != null && (request.arg(1) == null || request.id(1) == friend.getLong("id"))) {
					JSONArray row = array(friend.getLong("id"), vote.getInt("rate"), vote.opt("comment"),
							vote.has("time") ? vote.getLong("time") * 1000 : -1, likes(vote).length(), comments(vote).length());
					if (request.arg(1) == null) {
						row.put(contains(likes(vote), user.getLong("id")) ? 1 : 0).put(vote.optInt("fav"));
					}
					votes.put(row);
				}
			}
			return votes.length() == 0 ? "null" : votes + USER_HINT;
		});

		server.calls.put("getUserFriendsFilmWantToSeeByFilm", request -> {
			long filmId = request.id(0);
			JSONArray wishes = new JSONArray();
			for (JSONObject friend : friends(server, request.user())) {
				for (JSONObject wish : objects(friend, "wantToSee")) {
					if (wish.getLong("film") == filmId && wish.getInt("level") != 0) {
						wishes.put(array(friend.getLong("id"), wish.getInt("level")));
					}
				}
			}
			return wishes + USER_HINT;
		});

		// The friends' votes, newest first, a page (from 1) at a time.
		server.calls.put("getFriendVoteFilmEvents", request -> {
			JSONObject user = request.user();
			List<JSONArray> events = new ArrayList<JSONArray>();
			for (JSONObject friend : friends(server, user)) {
				List<JSONObject> votes = objects(friend, "filmVotes");
				for (JSONObject vote : votes) {
					JSONObject film = server.byIdOrException("films", vote.getLong("film"));
					long time = vote.optLong("time", 1);
					events.add(array(film.getLong("id"), friend.getLong("id"), FILM_TYPES[film.optInt("type", 1) - 1],
							film.getString("title"), vote.getInt("rate"), null, vote.opt("comment"), comments(vote).length(),
							likes(vote).length(), contains(likes(vote), user.getLong("id")) ? 1 : 0,
							time > user.optLong("friendEventsReadAt", 0) ? 1 : 0, votes.size() - 1, null, time));
				}
			}
			Collections.sort(events, Comparator.comparing((JSONArray event) -> event.optLong(13)).reversed());
			return new JSONArray(page(events, (int) request.id(0) - 1, EVENTS_PAGE)) + " ts:60";
		});

		server.calls.put("markFriendVoteFilmEventsRead", request -> {
			request.user().put("friendEventsReadAt", System.currentTimeMillis() / 1000);
			return "";
		});

		// [ownerId, filmId, page]: page 0 starts with the counts and the ids of those who liked.
		server.calls.put("getWallEntryComments", request -> {
			JSONObject me = request.user();
			JSONObject vote = vote(server.byIdOrException("users", request.id(0)), "filmVotes", "film", request.id(1));
			if (vote == null) {
				return "null";
			}
			int page = (int) request.id(2);
			JSONArray answer = page == 0 ? array(comments(vote).length(), likes(vote).length(), likes(vote)) : new JSONArray();
			for (JSONArray comment : page(rows(comments(vote)), page, COMMENTS_PAGE)) {
				answer.put(comment);
			}
			return answer + (me.getLong("id") == request.id(0) ? " ts:60" : USER_HINT);
		});

		// [ownerId, filmId, text, 'COMMENT'] or [ownerId, filmId, null, 'LIKE'].
		server.calls.put("addWallEntryComment", request -> {
			JSONObject me = request.user();
			JSONObject owner = server.byIdOrException("users", request.id(0));
			JSONObject vote = vote(owner, "filmVotes", "film", request.id(1));
			if (vote == null) {
				throw new MethodException("NotFound", request.id(1));
			}
			if ("LIKE".equals(request.arg(3))) {
				if (!contains(likes(vote), me.getLong("id"))) {
					vote.put("likes", likes(vote).put(me.getLong("id")));
					notify(server, owner, me, "vote-like", vote);
				}
			} else if ("COMMENT".equals(request.arg(3)) && request.arg(2) != null) {
				vote.put("comments", comments(vote).put(new JSONObject().put("user", me.getLong("id"))
						.put("text", String.valueOf(request.arg(2))).put("time", System.currentTimeMillis() / 1000)));
				notify(server, owner, me, "vote-comm-my", vote);
			} else {
				throw new MethodException("InvalidArgument", request.arg(3));
			}
			return "";
		});

		server.calls.put("removeWallEntryLike", request -> {
			long me = request.user().getLong("id");
			JSONObject vote = vote(server.byIdOrException("users", request.id(0)), "filmVotes", "film", request.id(1));
			removeAll(vote == null ? new JSONArray() : likes(vote), me);
			return "";
		});

		// The owner's wall entries for the films: [null, comment, comments, likes, iLike].
		server.calls.put("getUserFilmsWallEntries", request -> {
			long me = request.user().getLong("id");
			JSONObject owner = server.byIdOrException("users", request.id(0));
			JSONArray entries = new JSONArray();
			for (Object filmId : (List<?>) request.arg(1)) {
				JSONObject vote = filmId instanceof Long ? vote(owner, "filmVotes", "film", (Long) filmId) : null;
				entries.put(vote == null ? JSONObject.NULL : array(null, vote.opt("comment"), comments(vote).length(),
						likes(vote).length(), contains(likes(vote), me) ? 1 : 0));
			}
			return entries + USER_HINT;
		});

		server.calls.put("getNotifications", request -> {
			List<JSONObject> notifications = objects(request.user(), "notifications");
			Collections.sort(notifications, Comparator.comparing((JSONObject n) -> n.optLong("time")).reversed());
			JSONArray rows = new JSONArray();
			for (JSONObject n : notifications) {
				List<Long> users = new ArrayList<Long>();
				for (int i = 0; i < n.getJSONArray("users").length(); i++) {
					users.add(n.getJSONArray("users").getLong(i));
				}
				JSONObject film = n.has("film") ? server.byIdOrException("films", n.getLong("film")) : null;
				rows.put(array(n.getLong("id"), n.getString("type"), n.opt("entityName"), n.opt("entityId"), n.getInt("unread"),
						userData(server, users.get(0)), n.optInt("friends"), film == null ? null : film.getLong("id"), users.size(),
						users.size() > 1 ? userData(server, users.get(1)) : null, film == null ? null : film.getString("title"),
						n.getLong("time") * 1000, n.has("owner") ? userData(server, n.getLong("owner")) : null));
			}
			return rows.toString();
		});

		server.calls.put("markNotificationsRead", request -> {
			JSONObject user = request.user();
			for (JSONObject n : objects(user, "notifications")) {
				n.put("unread", 0);
			}
			user.put("unreadNotifications", 0);
			return "";
		});

		server.calls.put("acceptInvitation", request -> {
			JSONObject user = request.user();
			JSONObject invitation = takeInvitation(user, request.id(0));
			JSONObject friend = server.byIdOrException("users", invitation.getLong("from"));
			user.getJSONArray("friends").put(friend.getLong("id"));
			friend.getJSONArray("friends").put(user.getLong("id"));
			notify(server, friend, user, "conn-inv-acc", null);
			return "";
		});

		server.calls.put("rejectInvitation", request -> {
			takeInvitation(request.user(), request.id(0));
			return "";
		});

		// [friendId, 1/0]
		server.calls.put("followFriend", request -> {
			JSONObject user = request.user();
			long friendId = request.id(0);
			if (!contains(user.getJSONArray("friends"), friendId)) {
				throw new MethodException("NotFound", friendId);
			}
			JSONArray follow = new JSONArray();
			for (int i = 0; i < user.getJSONArray("follow").length(); i++) {
				if (user.getJSONArray("follow").getLong(i) != friendId) {
					follow.put(user.getJSONArray("follow").getLong(i));
				}
			}
			user.put("follow", Long.valueOf(1).equals(request.arg(1)) ? follow.put(friendId) : follow);
			return "";
		});

		// [ver, cityId]: the films the user has not rated, best first by the friends' rates, else
		// by the site's rate; the version follows the user's votes and want-to-see list.
		server.calls.put("getRecommendedFilms", request -> {
			JSONObject user = request.user();
			long cityId = request.id(1);
			int version = server.version("filmVotes:" + user.getLong("id")) * 1000 + server.version("wantToSee:" + user.getLong("id"));
			if (Long.valueOf(version).equals(request.arg(0))) {
				return "null";
			}
			List<JSONArray> films = new ArrayList<JSONArray>();
			for (JSONObject film : objects(data, "films")) {
				long filmId = film.getLong("id");
				if (vote(user, "filmVotes", "film", filmId) != null || film.optInt("type", 1) == 3) {
					continue;
				}
				int value = friendsRate(server, user, filmId);
				String premiere = premiere(film);
				boolean coming = premiere != null && premiere.compareTo(day(0)) > 0;
				films.add(array(filmId, value < 0 ? (int) Math.round(film.getDouble("rate") * 10) : value,
						inCinemas(server, filmId, cityId) ? 1 : 0, nextBroadcast(server, filmId).isNull(0) ? 0 : 1,
						coming ? 1 : 0, coming ? premiere : null, film.optInt("type", 1) == 2 ? 1 : 0));
			}
			Collections.sort(films, Comparator.comparing((JSONArray film) -> film.optInt(1)).reversed());
			JSONArray answer = array(version);
			for (JSONArray film : films) {
				answer.put(film);
			}
			return answer.toString();
		});
	}

	static JSONArray likes(JSONObject vote) throws Exception {
		if (!vote.has("likes")) {
			vote.put("likes", new JSONArray());
		}
		return vote.getJSONArray("likes");
	}

	static JSONArray comments(JSONObject vote) throws Exception {
		if (!vote.has("comments")) {
			vote.put("comments", new JSONArray());
		}
		return vote.getJSONArray("comments");
	}

	/** Comments as the app reads them: [authorId, text, time in ms]. */
	static List<JSONArray> rows(JSONArray comments) throws Exception {
		List<JSONArray> rows = new ArrayList<JSONArray>();
		for (int i = 0; i < comments.length(); i++) {
			JSONObject comment = comments.getJSONObject(i);
			rows.add(array(comment.getLong("user"), comment.getString("text"), comment.getLong("time") * 1000));
		}
		return rows;
	}

	static <T> List<T> page(List<T> items, int page, int size) {
		return items.subList(Math.min(Math.max(page, 0) * size, items.size()), Math.min((Math.max(page, 0) + 1) * size, items.size()));
	}

	/** The friends' mean rate of the film, times 10, or -1 when none rated it. */
	static int friendsRate(StandInServer server, JSONObject user, long filmId) throws Exception {
		int sum = 0;
		int count = 0;
		for (JSONObject friend : friends(server, user)) {
			JSONObject vote = vote(friend, "filmVotes", "film", filmId);
			if (vote != null) {
				sum += vote.getInt("rate");
				count++;
			}
		}
		return count == 0 ? -1 : sum * 10 / count;
	}

	static int friendsWanting(StandInServer server, JSONObject user, long filmId) throws Exception {
		int count = 0;
		for (JSONObject friend : friends(server, user)) {
			for (JSONObject wish : objects(friend, "wantToSee")) {
				count += wish.getLong("film") == filmId && wish.getInt("level") > 0 ? 1 : 0;
			}
		}
		return count;
	}

	/** Whether a cinema of the city shows the film; with no city chosen (-1), a cinema of any city. */
	static boolean inCinemas(StandInServer server, long filmId, long cityId) throws Exception {
		for (JSONObject cinema : objects(server.data, "cinemas")) {
			JSONArray shows = cinema.getJSONArray("shows");
			for (int i = 0; (cityId == -1 || cinema.getLong("cityId") == cityId) && i < shows.length(); i++) {
				if (shows.getJSONArray(i).getLong(0) == filmId) {
					return true;
				}
			}
		}
		return false;
	}

	/** The film's next TV showing: ["yyyy-mm-dd", "HH:mm", channelId], or nulls. */
	static JSONArray nextBroadcast(StandInServer server, long filmId) throws Exception {
		String now = new java.text.SimpleDateFormat("HH:mm").format(new java.util.Date());
		JSONArray next = array(null, null, null);
		for (int offset = 0; offset <= 1 && next.isNull(0); offset++) {
			for (JSONObject channel : objects(server.data, "channels")) {
				for (JSONArray seance : schedule(channel, day(offset))) {
					if (seance.optLong(5, -1) == filmId && (offset > 0 || seance.getString(3).compareTo(now) > 0)
							&& (next.isNull(0) || seance.getString(3).compareTo(next.getString(1)) < 0)) {
						next = array(day(offset), seance.getString(3), channel.getLong("id"));
					}
				}
			}
		}
		return next;
	}

	/** A notification's user: [userId, nick, imagePath, name, "M"/"F"]. */
	static JSONArray userData(StandInServer server, long userId) throws Exception {
		JSONObject user = server.byIdOrException("users", userId);
		return array(userId, user.getString("nick"), user.opt("imagePath"), user.opt("name"), user.opt("sex"));
	}

	/** Tells the owner of what the user did: one notification per kind and vote, with everyone who did it. */
	static void notify(StandInServer server, JSONObject owner, JSONObject user, String type, JSONObject vote) throws Exception {
		if (owner.getLong("id") == user.getLong("id")) {
			return;
		}
		if (!owner.has("notifications")) {
			owner.put("notifications", new JSONArray());
		}
		JSONObject notification = null;
		for (JSONObject n : objects(owner, "notifications")) {
			if (vote != null && n.getString("type").equals(type) && n.optLong("film") == vote.getLong("film")) {
				notification = n;
			}
		}
		if (notification == null) {
			long id = 900;
			for (JSONObject u : objects(server.data, "users")) {
				for (JSONObject n : objects(u, "notifications")) {
					id = Math.max(id, n.getLong("id") + 1);
				}
			}
			notification = new JSONObject().put("id", id).put("type", type).put("users", new JSONArray());
			if (vote != null) {
				notification.put("film", vote.getLong("film")).put("entityName", "vote");
			}
			owner.getJSONArray("notifications").put(notification);
		}
		JSONArray users = array(user.getLong("id"));
		for (int i = 0; i < notification.getJSONArray("users").length(); i++) {
			if (notification.getJSONArray("users").getLong(i) != user.getLong("id")) {
				users.put(notification.getJSONArray("users").getLong(i));
			}
		}
		if (notification.optInt("unread") == 0) {
			owner.put("unreadNotifications", owner.optInt("unreadNotifications") + 1);
		}
		notification.put("users", users).put("unread", 1).put("time", System.currentTimeMillis() / 1000);
	}

	/** Removes the user's invitation with the id and returns it. */
	static JSONObject takeInvitation(JSONObject user, long id) throws Exception {
		JSONArray invitations = user.optJSONArray("invitations");
		for (int i = 0; invitations != null && i < invitations.length(); i++) {
			if (invitations.getJSONObject(i).getLong("id") == id) {
				return (JSONObject) invitations.remove(i);
			}
		}
		throw new MethodException("NotFound", id);
	}
}
