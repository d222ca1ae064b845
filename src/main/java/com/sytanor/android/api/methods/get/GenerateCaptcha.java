/*
 * Fetches a new captcha in two steps. The API response gives a captcha id and an image path.
 * saveSuccessResponseData then downloads that image with a fresh HTTPS client and decodes it into
 * a Bitmap. isCachedResultValid always returns false. After a successful run, getCaptcha gives the
 * id and the image together.
 */
package com.sytanor.android.api.methods.get;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.util.Pair;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.ApiService;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.common.UrlPrefixes;
import com.sytanor.android.util.IOUtil;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.sql.SQLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;

public class GenerateCaptcha extends CommonGetMethodCall<Void> {

	public static final String METHOD_NAME = "generateCaptcha";

	private volatile String captchaId;
	private volatile Bitmap captchaImage;
	private String captchaPath;

	public GenerateCaptcha(ApiMethodCallback... callbacks) {
		super(METHOD_NAME, callbacks);
	}


	@Override
	protected String createApiSignature() {
		return getMethodName();
	}


	@Override
	protected boolean isCachedResultValid() {
		return false;
	}


	@Override
	protected Void parseSuccessResponseData(String response)
			throws JSONException {

		// return id, captcha path
		JSONArray array = new JSONArray(response);
		// With fewer than two elements, captchaId and captchaPath keep their earlier values.
		if (array.length() > 1) {
			captchaId = array.getString(0);
			captchaPath = array.getString(1);
		}
		// Nothing is returned as data; the id and path stay in fields for the save step.
		return null;
	}

	@Override
	protected void saveSuccessResponseData(Void values, int cacheMaxAge,
			int cacheFlag) throws SQLException, KeyManagementException,
			UnrecoverableKeyException, IllegalStateException,
			ClientProtocolException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException {
		String url = UrlPrefixes.get("captchaImageUrl");
		// The image URL is the configured captchaImageUrl prefix, then the returned path, then an
		// empty noIntro query parameter.
		url = url + captchaPath + "?noIntro=";
		captchaImage = doLoadBitmap(url);
		// BitmapFactory returns null for data it cannot decode. Throwing here makes
		// CommonGetMethodCall report a client-update failure instead of success.
		if (captchaImage == null) throw new IllegalStateException(
				"Response could not be evaluated as image!");
	}

	public Pair<String, Bitmap> getCaptcha() {
		// Before a successful run, either value may still be null.
		return new Pair<String, Bitmap>(captchaId, captchaImage);
	}

	private static Bitmap doLoadBitmap(String url) throws IllegalStateException,
			IOException {
		AndroidHttpClient client = ApiService.getNewHttpsClient();
		HttpGet method = null;
		InputStream inputStream = null;
		try {
			method = new HttpGet(url);
			HttpResponse response = client.execute(method);
			HttpEntity entity = response.getEntity();
			inputStream = entity.getContent();
			return BitmapFactory.decodeStream(inputStream);
		} finally {
			// Nested finally: the stream is drained and closed first, and the client is still
			// closed if that step throws.
			try {
				IOUtil.readTillEndAndClose(inputStream);
			} finally {
				client.close();
			}
		}
	}
}
