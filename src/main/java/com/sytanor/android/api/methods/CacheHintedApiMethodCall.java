package com.sytanor.android.api.methods;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class CacheHintedApiMethodCall<V> extends ApiMethodCall<V> {

	public static final int CACHE_FLAG_NONE = 0;
	public static final int CACHE_FLAG_SESSION = 1;
	public static final int CACHE_FLAG_FOREVER = 2;

	/**
	 * Matches a trailing hint such as " t:300" or " ts:300". The optional "s" also makes the
	 * result session-scoped.
	 */
	protected static final Pattern maxAgePattern = Pattern.compile(
			" t(s?):(\\d+)$", Pattern.CASE_INSENSITIVE);

	/** Creates instance */
	protected CacheHintedApiMethodCall(String methodName,
			ApiMethodCallback... callback) {
		super(methodName, callback);
	}

	@Override
	protected final int parseSuccessResponse(String content) {
		String responseData;
		int cacheMaxAge = -1;
		int cacheFlag = CACHE_FLAG_NONE;
		// A trailing "s" or "f" means session or forever caching with no max age. The letter is
		// stripped before parsing.
		if (content.endsWith("s")) {
			cacheFlag = CACHE_FLAG_SESSION;
			responseData = content.substring(0, content.length() - 1);
		} else if (content.endsWith("f")) {
			cacheFlag = CACHE_FLAG_FOREVER;
			responseData = content.substring(0, content.length() - 1);
		} else {
			Matcher m = maxAgePattern.matcher(content);
			// The hint is removed from the data. For example, "[1] ts:600" gives "[1]", a session
			// flag and a max age of 600. With no hint, max age stays -1 and the flag stays NONE.
			if (m.find()) {
				String sesFlag = m.group(1);
				if (sesFlag != null && !sesFlag.equals("")) {
					cacheFlag = CACHE_FLAG_SESSION;
				}
				String maxAgeStr = m.group(2);
				if (maxAgeStr != null && !maxAgeStr.equals("")) {
					// A digit run beyond int range makes parseInt throw.
					cacheMaxAge = Integer.parseInt(maxAgeStr);
				}
				responseData = m.replaceFirst("");
			} else {
				responseData = content;
			}
		}
		return parseSuccessResponse(responseData, cacheMaxAge, cacheFlag);
	}

	/**
	 * Inheritants must override this method if need to parse success response
	 * from method.
	 * 
	 * @param response
	 *            The response from method.
	 * @param cacheMaxAge
	 *            the cache hint defining how long a method can be cached
	 *            (seconds)
	 * @return status code integer for success | failure.
	 */
	protected abstract int parseSuccessResponse(String response,
			int cacheMaxAge, int cacheFlag);

}
