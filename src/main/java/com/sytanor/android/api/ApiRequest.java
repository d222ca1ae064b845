package com.sytanor.android.api;

import android.net.http.AndroidHttpClient;

import com.sytanor.android.Sytanor;
import com.sytanor.android.api.exception.ApiResponseRemoteException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * One HTTP exchange with the web API for a batch of method signatures.
 *
 * The request goes to FW_BASE_URL + "/api", as a GET (query) or a POST (form), UTF-8, with the
 * parameter "version" and one "method" parameter per signature, in batch order. The response is
 * UTF-8 text: the first line is "ok", or "err <code> <message>" when the whole request failed; then
 * one line per method, in the same order.
 */
public class ApiRequest {

    public static final String API_URL = Sytanor.FW_BASE_URL + "/api";

    /**
     * The unread count method's cache hint, in ms; it sets it, and nothing here reads it.
     */
    public static long countRequestTimeout;

    private static final Pattern errorPattern = Pattern.compile("err (\\d+) ?(.*)");

    private final boolean post;
    private final List<NameValuePair> params = new ArrayList<NameValuePair>();

    public ApiRequest(boolean post) {
        this.post = post;
        params.add(new BasicNameValuePair("version", Sytanor.APP_VERSION));
    }

    public void addSignature(String signature) {
        params.add(new BasicNameValuePair("method", signature));
    }

    public HttpUriRequest createHttpRequest() throws UnsupportedEncodingException {
        if (post) {
            HttpPost request = new HttpPost(API_URL);
            request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            return request;
        }
        return new HttpGet(API_URL + "?" + URLEncodedUtils.format(params, "UTF-8"));
    }

    /**
     * Sends the request with the app's cookie store and returns the method lines, which may be
     * fewer than the methods sent.
     */
    public List<String> execute(HttpUriRequest request) throws IOException, ApiResponseRemoteException, ParseException {
        AndroidHttpClient client = ApiService.getNewHttpClient();
        try {
            HttpContext ctx = new BasicHttpContext();
            ctx.setAttribute(ClientContext.COOKIE_STORE, PersistentCookieStore.getInstance());

            HttpResponse response = client.execute(request, ctx);
            String body = EntityUtils.toString(response.getEntity(), "UTF-8");
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new HttpResponseException(response.getStatusLine().getStatusCode(),
                        response.getStatusLine().getReasonPhrase());
            }
            return parseResponse(body);
        } finally {
            client.close();
        }
    }

    static List<String> parseResponse(String body) throws ApiResponseRemoteException, ParseException {
        List<String> lines = new ArrayList<String>(Arrays.asList(body.split("\r?\n", -1)));

        String head = lines.remove(0);
        Matcher error = errorPattern.matcher(head);
        if (error.matches()) {
            throw new ApiResponseRemoteException(Integer.parseInt(error.group(1)), error.group(2));
        } else if (!"ok".equals(head)) {
            throw new ParseException("Unexpected response head: " + head, 0);
        }
        return lines;
    }
}
