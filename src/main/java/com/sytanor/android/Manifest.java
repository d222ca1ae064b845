/*
 * Holds the name string of the app's C2D_MESSAGE permission for code to reference.
 */
package com.sytanor.android;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.sytanor.android.permission.C2D_MESSAGE";
	}
}
