/*
 * Callback interface with one method that receives a downloaded non-null JSONObject and one that
 * reports a failed download.
 */
package com.sytanor.android.rodo.util;

import android.support.annotation.NonNull;

import org.json.JSONObject;

public interface JSONAsyncTaskListener
{
  void JSONAsyncTaskDidSucceedDownloadingJSONObject(@NonNull JSONObject jsonObject);
  void JSONAsyncTaskDidFailDownloadingJSONObject();
}
