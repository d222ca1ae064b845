// Stand-in for the Facebook Android SDK 3.x class TokenCachingStrategy (sign-in service, not
// rebuilt). Only the type, for the Session.restoreSession signature; callers pass null.
package com.facebook;

public abstract class TokenCachingStrategy {
}
