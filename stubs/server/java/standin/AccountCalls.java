// Part of the stand-in API server: the calls of registration, activation, password reset, the sign-in services, user properties and consents.
package standin;

class AccountCalls {

	static void register(final StandInServer server) {
	}
}
