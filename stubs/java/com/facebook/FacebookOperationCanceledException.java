// Stand-in for the Facebook Android SDK 3.x class FacebookOperationCanceledException (sign-in
// service, not rebuilt). The stand-in never throws it; callers only test for it.
package com.facebook;

public class FacebookOperationCanceledException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
