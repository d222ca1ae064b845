/*
 * Unchecked exception that AdServerInvoker wraps around any failure while fetching ad data or
 * calling a report URL, so callers don't have to declare it.
 */
package com.sytanor.android.ads;

public class GetAdException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public GetAdException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public GetAdException(String detailMessage) {
        super(detailMessage);
    }
}
