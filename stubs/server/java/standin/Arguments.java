// Part of the stand-in API server: reads a method's argument list as the app writes it, e.g.
// ["ann","pw",1], [top_100_films_world, null], [ '2014-05-01'], [12,8,,0], ["t",null,null,] or [[1, 2]].
package standin;

import java.util.ArrayList;
import java.util.List;

class Arguments {

	private final String text;
	private int pos;

	private Arguments(String text) {
		this.text = text;
	}

	static List<Object> parse(String text) {
		Arguments arguments = new Arguments(text.trim());
		Object value = arguments.value();
		@SuppressWarnings("unchecked")
		List<Object> list = value instanceof List ? (List<Object>) value : new ArrayList<Object>();
		return list;
	}

	private void skipSpaces() {
		while (pos < text.length() && text.charAt(pos) == ' ') {
			pos++;
		}
	}

	private Object value() {
		skipSpaces();
		if (pos >= text.length()) {
			return null;
		}
		char c = text.charAt(pos);
		if (c == '[') {
			return list();
		} else if (c == '"' || c == '\'') {
			return quoted(c);
		}
		int end = pos;
		while (end < text.length() && text.charAt(end) != ',' && text.charAt(end) != ']') {
			end++;
		}
		String token = text.substring(pos, end).trim();
		pos = end;
		if (token.isEmpty() || token.equals("null")) {
			return null;
		}
		try {
			return Long.valueOf(token);
		} catch (NumberFormatException e) {
			try {
				return Double.valueOf(token);
			} catch (NumberFormatException e2) {
				return token;
			}
		}
	}

	/** An empty slot is null; a comma just before "]" adds nothing. */
	private List<Object> list() {
		List<Object> list = new ArrayList<Object>();
		pos++;
		skipSpaces();
		if (pos < text.length() && text.charAt(pos) == ']') {
			pos++;
			return list;
		}
		while (pos < text.length()) {
			list.add(value());
			skipSpaces();
			if (pos >= text.length() || text.charAt(pos) == ']') {
				pos++;
				return list;
			}
			pos++;
			skipSpaces();
			if (pos < text.length() && text.charAt(pos) == ']') {
				pos++;
				return list;
			}
		}
		return list;
	}

	/** The text up to the closing quote that ends the value; the app escapes only some quotes. */
	private String quoted(char quote) {
		StringBuilder value = new StringBuilder();
		pos++;
		while (pos < text.length()) {
			char c = text.charAt(pos++);
			if (c == '\\' && pos < text.length()) {
				value.append(text.charAt(pos++));
			} else if (c == quote && endsValue()) {
				return value.toString();
			} else {
				value.append(c);
			}
		}
		return value.toString();
	}

	private boolean endsValue() {
		int next = pos;
		while (next < text.length() && text.charAt(next) == ' ') {
			next++;
		}
		return next >= text.length() || text.charAt(next) == ',' || text.charAt(next) == ']';
	}
}
