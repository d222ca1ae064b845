/*
 * Checked exception for a remote failure of one API method; its message records the method name
 * and the returned data.
 */
package com.sytanor.android.api.exception;

public class ApiMethodRemoteException extends Exception {
	private static final long serialVersionUID = 1L;

	public ApiMethodRemoteException(String methodName, String sytanorData) {
		super(new StringBuilder("ApiMethodRemoteException")
				.append(" [ ")
				.append("name: ").append(methodName).append(", ")
				.append("data: ").append(sytanorData).append(" ]").toString());
	}
}
