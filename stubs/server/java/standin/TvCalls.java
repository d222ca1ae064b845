// Part of the stand-in API server: the calls of TV schedules and the favourite channels.
package standin;

class TvCalls {

	static void register(final StandInServer server) {
	}
}
