// Part of the stand-in API server: the calls of trailers, the site's own productions, video categories and the pre-roll ad.
package standin;

class VideoCalls {

	static void register(final StandInServer server) {
	}
}
