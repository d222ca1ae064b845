/*
 * Fetches a single integer recommendation for one film and lets a caller block until it arrives.
 * parseSuccessResponseData stores the value and calls notify under the object's monitor, while
 * getResult waits on that same monitor for up to ten seconds if no answer has been set yet.
 * Nothing is cached, because the cached result is never valid and saving does nothing.
 */
package com.sytanor.android.api.methods.get;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.methods.CommonGetMethodCall;

import org.json.JSONArray;

public class GetFilmUserRecommendation extends CommonGetMethodCall<Integer> {
	public static final String METHOD_NAME="getFilmUserRecommendation";
	Integer result;
	boolean isResultSet = false;
	boolean isWaitingForResult = false;
	long filmId;

	public GetFilmUserRecommendation(long filmId) {
		super(METHOD_NAME, new ApiMethodCallback(null) {
			@Override public void onMethodReturn(ApiMethodCall<?> method) {
			}
		});
		this.filmId = filmId;
	}

	@Override
	protected String createApiSignature() {
		return getMethodName() + " [" + filmId + "]";
	}

	@Override
	protected synchronized Integer parseSuccessResponseData(String response)
			throws Exception {
		Integer value = null;
		// A literal "null" response also counts as an answer: result stays null and isResultSet
		// becomes true.
		if (!"null".equalsIgnoreCase(response)) {
			JSONArray responseJson = new JSONArray(response);
			int length = responseJson.length();
			// An empty array yields null; otherwise only the first element is read, so [7,3] gives
			// 7.
			result = length > 0 ? responseJson.getInt(0) : null;
			isResultSet = true;
			// notify needs the monitor, which the synchronized method holds; it wakes a thread
			// parked in waitForResult.
			this.notify();
			value = result;
		} else {
			isResultSet = true;
			this.notify();
		}
		return value;
	}

	@Override
	protected boolean isCachedResultValid() {
		return false;
	}

	@Override
	protected void saveSuccessResponseData(Integer values, int cacheMaxAge,
			int cacheFlag) throws Exception {
	}

	public Integer getResult() {
		waitForResult();
		return result;
	}

	/**
	 * If no answer arrives within 10000 ms, or the wait is interrupted, the method returns anyway
	 * and getResult hands back whatever result holds, possibly null.
	 */
	private synchronized void waitForResult() {
		if (!isResultSet) {
			try {
				this.wait(10000);  //10 sec
			} catch (InterruptedException e) {
				// do nothing
			}
		}
	}

}
