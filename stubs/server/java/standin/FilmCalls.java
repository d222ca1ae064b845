// Part of the stand-in API server: the calls of film and person pages, their galleries, roles and votes, and the compatibility data files.
package standin;

class FilmCalls {

	static void register(final StandInServer server) {
	}
}
