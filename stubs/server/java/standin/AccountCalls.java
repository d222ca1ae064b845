// Part of the stand-in API server: the calls of registration, activation, password reset, the sign-in services, user properties and consents.
package standin;

import static standin.StandInServer.array;
import static standin.StartCalls.loginArray;
import static standin.StartCalls.objects;

import java.util.Calendar;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandInServer.MethodException;
import standin.StandInServer.Request;
import standin.StandInServer.ResponseException;

public class AccountCalls {

	static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[a-z]{2,}";
	/** A new reset mail for the same address only after this many milliseconds. */
	static final long RESET_INTERVAL = 60000;

	static void register(final StandInServer server) {
		final JSONObject data = server.data;

		// [email, nick, male, birth, name, lastName, passwd, captchaId, captchaChallenge, validateOnly, fbToken, agree2, agree3, marketing]
		server.calls.put("registerUser", request -> register(server, request, request.arg(10), "fbToken", request.arg(6),
				Long.valueOf(1).equals(request.arg(9)), request.arg(13)));

		// [email, nick, male, birth, name, lastName, googleToken, validateOnly, agree2, agree3, marketing]
		server.calls.put("registerGoogleUser", request -> register(server, request, request.arg(6), "googleToken", null,
				Long.valueOf(1).equals(request.arg(7)), request.arg(10)));

		server.calls.put("confirmEmail", request -> {
			JSONObject user = byLogin(data, request.arg(0));
			if (user == null || !user.has("activationCode") || !user.getString("activationCode").equals(request.arg(1))) {
				throw new MethodException("InvalidActivationCode", request.arg(1));
			}
			user.remove("activationCode");
			user.put("active", true);
			return "";
		});

		// "" when the mail went out, else "<code> <message>".
		server.calls.put("resetPassword", request -> {
			String email = String.valueOf(request.arg(0));
			if (!email.matches(EMAIL)) {
				return "emailInvalid Niepoprawny adres e-mail";
			}
			JSONObject user = byLogin(data, email);
			if (user == null) {
				return "emailNonExistent Brak konta z tym adresem";
			}
			if (System.currentTimeMillis() - user.optLong("passwordResetAt") < RESET_INTERVAL) {
				return "retryTooEarly Poczekaj chwilę";
			}
			user.put("passwordResetAt", System.currentTimeMillis());
			return "";
		});

		server.calls.put("fbLogin", request -> signIn(server, request, "fbToken", "facebook"));

		server.calls.put("googleLogin", request -> signIn(server, request, "googleToken", "google"));

		server.calls.put("fbConnect", request -> connect(server, request, "fbToken", "badCreadentials"));

		// Its parser reads any answer containing "err" as [[errorCode, message]].
		server.calls.put("googleConnect", request -> {
			if (profile(data, "google", request.arg(0)) == null) {
				return array(array("errorInvalidGoogleToken", "Nieznany token Google")).toString();
			}
			return connect(server, request, "googleToken", "badCredentials");
		});

		server.calls.put("setUserProperty", request -> {
			JSONObject properties = request.user().getJSONObject("properties");
			if (request.arg(1) == null || "null".equals(request.arg(1))) {
				properties.remove(String.valueOf(request.arg(0)));
			} else {
				properties.put(String.valueOf(request.arg(0)), String.valueOf(request.arg(1)));
			}
			return "";
		});

		server.calls.put("acceptRODORegulations", request -> {
			request.user().put("rodoAccepted", 1);
			return "";
		});

		server.calls.put("setPersonalizedAdvertising", request -> {
			request.user().put("personalizedAds", flag(request));
			return "";
		});

		server.calls.put("setSytanorMarketingConsent", request -> {
			request.user().put("marketing", flag(request));
			return "";
		});

		server.calls.put("setUserBirthdate", request -> {
			if (!String.valueOf(request.arg(0)).matches("\\d{4}-\\d{2}-\\d{2}")) {
				throw new MethodException("InvalidArgument", request.arg(0));
			}
			request.user().put("birthday", request.arg(0));
			return "";
		});

		// Google's user info, for the token in "Authorization: OAuth <token>".
		server.handle("/oauth2/v2/userinfo", exchange -> {
			String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
			JSONObject profile = profile(data, "google", authorization.replaceFirst("^OAuth ", ""));
			JSONObject answer = new JSONObject();
			try {
				if (profile == null) {
					answer.put("error", new JSONObject().put("code", 401).put("message", "Invalid Credentials"));
				} else {
					for (String key : new String[] {"email", "verified_email", "given_name", "family_name", "gender"}) {
						answer.put(key, profile.opt(key));
					}
				}
			} catch (org.json.JSONException e) {
				throw new java.io.IOException(e);
			}
			StandInServer.send(exchange, "application/json; charset=utf-8", answer.toString().getBytes("UTF-8"));
		});
	}

	/** The server's record of the user with that nick or e-mail, for the tests to read its state. */
	public static JSONObject user(StandInServer server, String login) {
		return byLogin(server.data, login);
	}

	/** "1" or 1 gives 1, anything else 0. */
	static int flag(Request request) {
		return "1".equals(String.valueOf(request.arg(0))) ? 1 : 0;
	}

	/** The user with that nick or e-mail, or null. */
	static JSONObject byLogin(JSONObject data, Object login) {
		for (JSONObject user : objects(data, "users")) {
			if (user.optString("nick").equalsIgnoreCase(String.valueOf(login))
					|| user.optString("email").equalsIgnoreCase(String.valueOf(login))) {
				return user;
			}
		}
		return null;
	}

	/** The profile that the sign-in service gives for the token, or null. */
	static JSONObject profile(JSONObject data, String service, Object token) {
		for (JSONObject profile : objects(data, "signInProfiles")) {
			if (profile.optString("service").equals(service) && profile.optString("token").equals(token)) {
				return profile;
			}
		}
		return null;
	}

	static JSONObject byToken(JSONObject data, String tokenField, Object token) {
		for (JSONObject user : objects(data, "users")) {
			if (token != null && token.equals(user.opt(tokenField))) {
				return user;
			}
		}
		return null;
	}

	/**
	 * Logs in the user linked to the token. Else the service's profile decides: an account with its
	 * e-mail is "accountNotConnected", none is "noAccount".
	 */
	static String signIn(StandInServer server, Request request, String tokenField, String service) throws Exception {
		JSONObject user = byToken(server.data, tokenField, request.arg(0));
		if (user == null) {
			JSONObject profile = profile(server.data, service, request.arg(0));
			throw new ResponseException(0, profile != null && byLogin(server.data, profile.getString("email")) != null
					? "accountNotConnected" : "noAccount");
		}
		server.newSession(user.getLong("id"), true, request);
		request.userId = user.getLong("id");
		return loginArray(user).toString();
	}

	/**
	 * Links the token to the account of the login and password, or without them to the logged
	 * user, and logs that user in.
	 */
	static String connect(StandInServer server, Request request, String tokenField, String badCredentials) throws Exception {
		JSONObject user;
		if (request.arg(1) == null) {
			user = request.user();
		} else {
			user = byLogin(server.data, request.arg(1));
			if (user == null || !user.optString("password").equals(request.arg(2))) {
				throw new ResponseException(0, badCredentials);
			}
			server.newSession(user.getLong("id"), true, request);
			request.userId = user.getLong("id");
		}
		user.put(tokenField, request.arg(0));
		if ("fbToken".equals(tokenField)) {
			user.getJSONObject("properties").put("facebook.connected", "1");
		}
		return loginArray(user).toString();
	}

	/**
	 * Checks the form (in a validation only the fields given) and answers "null" or the
	 * [[errorCode, message]...] list; otherwise it creates the account, to be activated from the
	 * mailed link, and links the sign-in token to it.
	 */
	static String register(StandInServer server, Request request, Object token, String tokenField, Object password,
			boolean validateOnly, Object marketing) throws Exception {
		JSONObject data = server.data;
		String email = request.arg(0) == null ? "" : String.valueOf(request.arg(0));
		String nick = request.arg(1) == null ? "" : String.valueOf(request.arg(1));
		Object birth = request.arg(3);
		JSONArray errors = new JSONArray();
		if (!email.matches(EMAIL)) {
			errors.put(array("errorEmail", "Niepoprawny adres e-mail"));
		} else if (byLogin(data, email) != null) {
			errors.put(array("errorEmailRegistered", "Ten adres jest już zarejestrowany"));
		}
		if (token == null && (password != null || !validateOnly) && String.valueOf(password).length() < 6) {
			errors.put(array("errorPasswordTooShort", "Hasło jest za krótkie"));
		}
		if (nick.isEmpty() && !validateOnly) {
			errors.put(array("errorNickEmpty", "Podaj nick"));
		} else if (!nick.isEmpty() && !nick.matches("\\w+")) {
			errors.put(array("errorNick", "Nick może mieć tylko litery, cyfry i _"));
		} else if (!nick.isEmpty() && nick.length() < 3) {
			errors.put(array("errorNickTooShort", "Nick jest za krótki"));
		} else if (nick.length() > 20) {
			errors.put(array("errorNickTooLong", "Nick jest za długi"));
		} else if (!nick.isEmpty() && byLogin(data, nick) != null) {
			errors.put(array("errorNickTaken", "Ten nick jest zajęty"));
		}
		if (birth != null && !String.valueOf(birth).matches("\\d{4}(-\\d{2}-\\d{2})?")) {
			errors.put(array("errorBirthDate", "Niepoprawna data urodzenia"));
		} else if (birth != null && Integer.parseInt(String.valueOf(birth).substring(0, 4))
				> Calendar.getInstance().get(Calendar.YEAR) - 15) {
			errors.put(array("errorBirthDateTooYoung", "Musisz mieć co najmniej 15 lat"));
		}
		if (request.arg(4) != null && !String.valueOf(request.arg(4)).matches("[\\p{L} '-]+")) {
			errors.put(array("errorName", "Niepoprawne imię"));
		}
		if (request.arg(5) != null && !String.valueOf(request.arg(5)).matches("[\\p{L} '-]+")) {
			errors.put(array("errorLastname", "Niepoprawne nazwisko"));
		}
		if (errors.length() > 0) {
			return errors.toString();
		}
		if (!validateOnly) {
			long id = 0;
			for (JSONObject user : objects(data, "users")) {
				id = Math.max(id, user.getLong("id"));
			}
			JSONObject user = new JSONObject().put("id", id + 1).put("nick", nick).put("email", email)
					.put("password", password == null ? JSONObject.NULL : password)
					.put("name", request.arg(4) == null ? JSONObject.NULL : request.arg(4) + " " + request.arg(5))
					.put("sex", Long.valueOf(1).equals(request.arg(2)) ? "M" : "F")
					.put("birthday", birth == null ? JSONObject.NULL : birth).put("imagePath", JSONObject.NULL)
					.put("rodoAccepted", 0).put("personalizedAds", -1).put("marketing", Long.valueOf(1).equals(marketing) ? 1 : -1)
					.put("friends", new JSONArray()).put("follow", new JSONArray())
					.put("properties", new JSONObject().put("facebook.connected", "fbToken".equals(tokenField) && token != null ? "1" : "0"))
					.put("filmVotes", new JSONArray()).put("wantToSee", new JSONArray()).put("personVotes", new JSONArray())
					.put("favouriteCinemas", new JSONArray()).put("favouriteChannels", new JSONArray()).put("unreadNotifications", 0)
					.put("active", token != null).put(tokenField, token == null ? JSONObject.NULL : token);
			if (token == null) {
				user.put("activationCode", UUID.randomUUID().toString().substring(0, 8));
				System.out.println("Stand-in mail to " + email + ": http://www.sytanor.pl/aktywacja?email=" + email + "&av="
						+ user.getString("activationCode"));
			}
			data.getJSONArray("users").put(user);
		}
		return "null";
	}
}
