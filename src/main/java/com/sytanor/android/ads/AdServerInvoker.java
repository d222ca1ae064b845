/*
 * Fetches ad data from an ad server over HTTP GET and calls report URLs, with every request
 * sharing one persistent cookie store. Both public methods go through executeGetRequest, which
 * opens a new client for each call, sets 5-second connect and read timeouts, attaches the shared
 * cookie store, saves the cookies only when their serialized form changed, and returns the body as
 * a string. Any failure is wrapped in the unchecked GetAdException, so callers catch a single
 * type.
 */
package com.sytanor.android.ads;

import android.net.http.AndroidHttpClient;

import com.sytanor.android.api.ApiService;
import com.sytanor.android.api.PersistentCookieStore;

import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class AdServerInvoker {

    /**
     * Used as both the connect timeout and the socket read timeout, in milliseconds.
     */
    private static final int SOCKET_OPERATION_TIMEOUT_5S = 5000;

    @SuppressWarnings("deprecation")
    public static Commercial getCommercialData(String url) {
        try {
            String jsonString = executeGetRequest(url);
            // The result is null when the server's body counts as empty under BBJsonConverter's
            // rule.
            return BBJsonConverter.convertResponseToCommercial(jsonString);
        } catch (Exception e) {
            throw new GetAdException("Error during json rertieval from ad server", e);
        }
    }

    public static void invokeOnLoadUrl(String onloadReportUrl) {
        try {
            // The response body is read and then discarded, because only the request itself
            // matters here.
            executeGetRequest(onloadReportUrl);
        } catch (Exception e) {
            throw new GetAdException("Error during onloadReportUrl invocation", e);
        }
    }

    @SuppressWarnings("deprecation")
    private static String executeGetRequest(String url) throws Exception {
        // A new client is opened on every call and closed in the finally block, even when the
        // request, the URI or the body read throws.
        AndroidHttpClient client = ApiService.getNewHttpsClient();
        try {
        HttpParams params = client.getParams();
        HttpConnectionParams.setConnectionTimeout(params, SOCKET_OPERATION_TIMEOUT_5S);
        HttpConnectionParams.setSoTimeout(params, SOCKET_OPERATION_TIMEOUT_5S);

        // get contents of cookie store before request
        String oldCookies = PersistentCookieStore.getInstance().getSerializedCookies();

        URI uri = new URI(url);

        HttpUriRequest request = new HttpGet(uri);
        HttpContext ctx = new BasicHttpContext();
        // Cookies set by the response go into the shared store, so later requests send them back.
        ctx.setAttribute(ClientContext.COOKIE_STORE, PersistentCookieStore.getInstance());

        HttpResponse response = client.execute(request, ctx);

        // save cookie store if it changed
        if (oldCookies == null || !PersistentCookieStore.getInstance().getSerializedCookies().equals(oldCookies)) {
            // A null snapshot counts as a change, so in that case the store is saved after every
            // request.
            PersistentCookieStore.saveCookies();
        }

        HttpEntity httpEntity = response.getEntity();
        // The whole body is read into memory inside the try block, before client.close() in
        // finally releases the connection.
        return EntityUtils.toString(httpEntity);
        } finally {
            client.close();
        }
    }

}
