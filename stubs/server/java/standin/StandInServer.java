// Stand-in for the app's web API server (Sytanor.FW_BASE_URL), which can't be had here: a small
// server on the JDK's HTTP server that speaks the app's wire format (README "Web API") and answers
// from the data in stubs/server/data.json, kept in memory, so that writes are seen by later calls.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {

	public static final int DEFAULT_PORT = 18089;
	public static final String SESSION_COOKIE = "_artuser_sessionId";
	public static final String REMEMBER_ME_COOKIE = "_artuser_prm";

	/** One API method: computes its answer line from the data and the call. */
	public interface Call {
		String answer(Request request) throws Exception;
	}

	/** Answered as the method's line "exc <name> <data>". */
	public static class MethodException extends Exception {
		final String name;
		final String data;

		public MethodException(String name, Object data) {
			super(name);
			this.name = name;
			this.data = data == null ? null : String.valueOf(data);
		}
	}

	/** Fails the whole request: "err <code> <message>". */
	public static class ResponseException extends Exception {
		final int code;

		public ResponseException(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	final JSONObject data;
	final Map<String, Call> calls = new HashMap<String, Call>();
	final Map<String, Long> sessions = new HashMap<String, Long>();
	final Map<String, Long> rememberMe = new HashMap<String, Long>();
	final Map<String, Integer> versions = new HashMap<String, Integer>();
	/** When the last API answer was sent, for a host that waits until the app is quiet. */
	public volatile long lastAnswer;
	private final HttpServer http;

	public StandInServer(int port) throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()), "UTF-8"));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/api", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				handleApi(exchange);
			}
		});
		http.createContext("/img/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				handleImage(exchange);
			}
		});
		StartCalls.register(this);
		CinemaCalls.register(this);
		FilmCalls.register(this);
		AccountCalls.register(this);
		TvCalls.register(this);
		VideoCalls.register(this);
		NewsCalls.register(this);
		UserCalls.register(this);
		TasteCalls.register(this);
	}

	/** Serves another address of this server, e.g. a data file that the app fetches itself. */
	public void handle(String path, HttpHandler handler) {
		http.createContext(path, handler);
	}

	public static StandInServer start(int port) throws IOException, JSONException {
		StandInServer server = new StandInServer(port);
		server.http.start();
		return server;
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.getInteger("standin.port", DEFAULT_PORT);
		start(port);
		System.out.println("Stand-in API server on http://127.0.0.1:" + port);
	}

	/** The method's request: its arguments, the logged user and the exchange for cookies. */
	public class Request {
		public final String name;
		public final List<Object> args;
		final HttpExchange exchange;
		final String base;
		Long userId;

		Request(String name, List<Object> args, HttpExchange exchange, Long userId) {
			this.name = name;
			this.args = args;
			this.exchange = exchange;
			this.userId = userId;
			this.base = "http://" + exchange.getRequestHeaders().getFirst("Host");
		}

		public Object arg(int i) {
			return i < args.size() ? args.get(i) : null;
		}

		public long id(int i) throws MethodException {
			Object arg = arg(i);
			if (!(arg instanceof Long)) {
				throw new MethodException("InvalidArgument", arg);
			}
			return (Long) arg;
		}

		/** The logged user; calls that need one fail without it. */
		public JSONObject user() throws MethodException {
			if (userId == null) {
				throw new MethodException("NotLoggedIn", null);
			}
			return byId("users", userId);
		}

		/** A negative age makes a session cookie; 0 deletes the cookie. */
		public void setCookie(String name, String value, int maxAge) {
			exchange.getResponseHeaders().add("Set-Cookie", name + "=" + value + "; Path=/" + expires(maxAge));
		}

		/** The address of an image of the given kind; kinds are folders under /img/. */
		public String image(String kind, String path) {
			return path == null ? null : base + "/img/" + kind + path;
		}
	}

	/** The element of a data list with the given id, or null. */
	public JSONObject byId(String list, long id) {
		JSONArray array = data.optJSONArray(list);
		for (int i = 0; i < array.length(); i++) {
			if (array.optJSONObject(i).optLong("id") == id) {
				return array.optJSONObject(i);
			}
		}
		return null;
	}

	public JSONObject byIdOrException(String list, long id) throws MethodException {
		JSONObject object = byId(list, id);
		if (object == null) {
			throw new MethodException("NotFound", id);
		}
		return object;
	}

	/** Lists start at version 1; each write to one raises it. */
	public synchronized int version(String list) {
		Integer version = versions.get(list);
		return version == null ? 1 : version;
	}

	public synchronized int raiseVersion(String list) {
		versions.put(list, version(list) + 1);
		return version(list);
	}

	/** Days from today (0), as yyyy-MM-dd. */
	public static String day(int offset) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, offset);
		return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
	}

	static String expires(int maxAge) {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return maxAge < 0 ? "" : "; Expires=" + format.format(new Date(maxAge == 0 ? 0 : System.currentTimeMillis() + maxAge * 1000L));
	}

	/** A JSON array of the values, with null as JSON null. */
	public static JSONArray array(Object... values) {
		JSONArray array = new JSONArray();
		for (Object value : values) {
			array.put(value == null ? JSONObject.NULL : value);
		}
		return array;
	}

	synchronized String newSession(long userId, boolean remember, Request request) {
		String session = UUID.randomUUID().toString();
		sessions.put(session, userId);
		request.setCookie(SESSION_COOKIE, session, -1);
		if (remember) {
			String token = UUID.randomUUID().toString();
			rememberMe.put(token, userId);
			request.setCookie(REMEMBER_ME_COOKIE, token, 30 * 24 * 3600);
		}
		return session;
	}

	synchronized void endSession(Request request) {
		Map<String, String> cookies = cookies(request.exchange);
		sessions.remove(cookies.get(SESSION_COOKIE));
		rememberMe.remove(cookies.get(REMEMBER_ME_COOKIE));
		request.setCookie(SESSION_COOKIE, "", 0);
		request.setCookie(REMEMBER_ME_COOKIE, "", 0);
		request.userId = null;
	}

	static Map<String, String> cookies(HttpExchange exchange) {
		Map<String, String> cookies = new HashMap<String, String>();
		List<String> headers = exchange.getRequestHeaders().get("Cookie");
		if (headers != null) {
			for (String header : headers) {
				for (String cookie : header.split(";")) {
					String[] pair = cookie.trim().split("=", 2);
					if (pair.length == 2) {
						cookies.put(pair[0], pair[1]);
					}
				}
			}
		}
		return cookies;
	}

	private void handleApi(HttpExchange exchange) throws IOException {
		String query = "POST".equals(exchange.getRequestMethod())
				? new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next()
				: exchange.getRequestURI().getRawQuery();
		List<String> signatures = new ArrayList<String>();
		for (String param : (query == null ? "" : query).split("&")) {
			if (param.startsWith("method=")) {
				signatures.add(URLDecoder.decode(param.substring(7), "UTF-8"));
			}
		}

		StringBuilder body = new StringBuilder("ok");
		synchronized (this) {
			Long userId = loggedUser(exchange);
			try {
				for (String signature : signatures) {
					int space = signature.indexOf(' ');
					String name = space < 0 ? signature : signature.substring(0, space);
					Request request = new Request(name, space < 0 ? new ArrayList<Object>()
							: Arguments.parse(signature.substring(space + 1)), exchange, userId);
					body.append('\n').append(answer(request));
					userId = request.userId;
				}
			} catch (ResponseException e) {
				body = new StringBuilder("err " + e.code + " " + e.getMessage());
			}
		}
		send(exchange, "text/plain; charset=utf-8", body.toString().getBytes("UTF-8"));
		lastAnswer = System.currentTimeMillis();
	}

	/**
	 * The session's user; a remember-me cookie alone starts a new session, and a session this
	 * server does not know (it ended, or the server restarted) is expired on the client.
	 */
	private Long loggedUser(HttpExchange exchange) {
		Map<String, String> cookies = cookies(exchange);
		Long userId = sessions.get(cookies.get(SESSION_COOKIE));
		if (userId == null && rememberMe.containsKey(cookies.get(REMEMBER_ME_COOKIE))) {
			userId = rememberMe.get(cookies.get(REMEMBER_ME_COOKIE));
			String session = UUID.randomUUID().toString();
			sessions.put(session, userId);
			exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
		} else if (userId == null && cookies.containsKey(SESSION_COOKIE)) {
			exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=; Path=/" + expires(0));
		}
		return userId;
	}

	private String answer(Request request) throws ResponseException {
		Call call = calls.get(request.name);
		try {
			if (call == null) {
				throw new MethodException("MethodDoesNotExist", request.name);
			}
			return call.answer(request);
		} catch (MethodException e) {
			return "exc " + e.name + (e.data == null ? "" : " " + e.data);
		} catch (ResponseException e) {
			throw e;
		} catch (Exception e) {
			return "exc " + e.getClass().getSimpleName() + " " + e.getMessage();
		}
	}

	/** A plain placeholder for any image: one solid shape, a colour per kind. */
	private void handleImage(HttpExchange exchange) throws IOException {
		String kind = exchange.getRequestURI().getPath().split("/")[2];
		Color color = new Color(kind.hashCode() & 0xA0A0A0 | 0x404040);
		BufferedImage image = new BufferedImage(100, 140, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(Color.LIGHT_GRAY);
		graphics.fillRect(0, 0, 100, 140);
		graphics.setColor(color);
		graphics.fillOval(10, 30, 80, 80);
		graphics.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		send(exchange, "image/png", out.toByteArray());
	}

	static void send(HttpExchange exchange, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
