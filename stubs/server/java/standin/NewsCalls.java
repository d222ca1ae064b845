// Part of the stand-in API server: the calls of news and their comments, rankings, upcoming films and live search.
package standin;

class NewsCalls {

	static void register(final StandInServer server) {
	}
}
