package com.sytanor.android.api.methods;

import android.util.Log;

import com.sytanor.android.api.ApiMethodCallback;

public abstract class CommonGetMethodCall<V> extends CacheHintedApiMethodCall<V> {

	public static final String LOG_CAT = CommonGetMethodCall.class.getName();

	protected CommonGetMethodCall(String methodName,
			ApiMethodCallback... callback) {
		super(methodName, callback);
	}

	/**
	 * Parsing comes before saving. A parse failure returns 221 with nothing cached. A save failure
	 * returns 233, although the parsed result stays set. Only when both succeed is 103 returned.
	 * Either exception is kept in failureException.
	 */
	@Override
	protected int parseSuccessResponse(String response, int cacheMaxAge,
			int cacheFlag) {
		int result = STATUS_FAILURE_RESPONSE_PARSE;
		try {
			V parsedData = parseSuccessResponseData(response);
			setCachedResult(parsedData);
		} catch (Exception e) {
			failureException = e;
			return result;
		}
		try {
			saveSuccessResponseData(response, getCachedResult(), cacheMaxAge,
					cacheFlag);
			result = STATUS_SUCCESS_UPDATED;
		} catch (Exception e) {
			Log.e(LOG_CAT, "saveSuccessResponseData failure", e);
			result = STATUS_FAILURE_METHOD_CLIENT_UPDATE;
			failureException = e;
		}
		return result;
	}

	/**
	 * Overrides must parse the raw response string and return values as needed
	 * in appropriate class instance. The Exception thrown if parse failed.
	 * 
	 * @param response
	 * @return
	 * @throws Exception
	 */
	protected abstract V parseSuccessResponseData(String response)
			throws Exception;

	/**
	 * Inheritants may override this method if need to save parsed values into
	 * cache database. When this method completes successfuly (no exception) the
	 * method call result will be success.
	 * 
	 * @param rawResponse
	 *            a raw response from server
	 * @param values
	 *            parsed from response
	 */
	protected void saveSuccessResponseData(String rawResponse, V values,
			int cacheMaxAge, int cacheFlag) throws Exception {
		// By default the raw response is dropped and the values-only overload is called. That
		// overload does nothing, so subclasses may override either one.
		saveSuccessResponseData(values, cacheMaxAge, cacheFlag);
	}

	/**
	 * Inheritants must override this method if need to save parsed values into
	 * cache database. When this method completes successfuly (no exception) the
	 * method call result will be success.
	 * 
	 * @param values
	 *            parsed from response
	 * @throws Exception
	 */
	protected void saveSuccessResponseData(V values, int cacheMaxAge,
			int cacheFlag) throws Exception {
		// override to save values into cache
	}
}
