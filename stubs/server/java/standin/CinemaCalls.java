// Part of the stand-in API server: the calls of cinemas, their repertoire and seances, and the favourite cinemas.
package standin;

class CinemaCalls {

	static void register(final StandInServer server) {
	}
}
