/*
 * Fetches one page of a person's images, each page spanning PAGE_SIZE entries, and stores the
 * parsed PersonImage array through a two-table cache keyed by method name, person id and page
 * number. Each JSON entry holds a required image path followed by optional, positional extras:
 * other persons in the image, photo sources, and a film id with its title. A "null" or empty body
 * yields an empty array rather than null, so the commit always receives an array.
 */
package com.sytanor.android.api.methods.get;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.cache.CacheHelperTwoTables;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.db.PersonImage;
import com.sytanor.android.data.db.cache.CacheHintPersonImage;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressWarnings("rawtypes")
public class GetPersonImages extends CommonGetMethodCall<PersonImage[]> {
	
	public static final int PAGE_SIZE = 100;

	public static final String METHOD_NAME = "getPersonImages";
	
	final long personId;
	final int pageNo;
	private CacheHelperTwoTables<String, CacheHintPersonImage, PersonImage> helper;

	public GetPersonImages(long personId, ApiMethodCallback ... callbacks) {
		// The one-argument form requests page 0.
		this(personId, 0, callbacks);
	}
	
	public GetPersonImages(long personId, int pageNo, ApiMethodCallback ... callbacks) {
		super(METHOD_NAME, callbacks);
		this.personId = personId;
		this.pageNo = pageNo;
	}
	
	@Override
	protected void onInit() throws Exception {
		helper = new CacheHelperTwoTables<String, CacheHintPersonImage, PersonImage>(getMethodName() + "_" + personId + "_" + pageNo, CacheHintPersonImage.class, PersonImage.class);
	}

	@Override
	protected PersonImage[] parseSuccessResponseData(String response) throws JSONException {
		PersonImage[] values;
		
		if ("null".equalsIgnoreCase(response)) {
			values = new PersonImage[0];
			return values;
		}
		
		JSONArray json = new JSONArray(response);
		int length = json.length();
		
		if (length <= 0) {
			values = new PersonImage[0];
			return values;			
		}
		
		values = new PersonImage[length];
		
		for (int i = 0; i < length; i++) {
			JSONArray json2 = json.getJSONArray(i);
			PersonImage item = new PersonImage();
			item.personId = personId;
			item.imagePath = json2.getString(0);
			int entryLength = json2.length();
			// Extras are read only as far as the entry reaches: 2 elements add other persons, 3
			// add sources, and the film fields need at least 5, so an entry of 4 elements also
			// skips the film id.
			if (entryLength > 1) {
				updateOtherPersons(item, json2.optJSONArray(1));
				
				if (entryLength > 2) {
					updateSources(item, json2.optJSONArray(2));
					
					if (entryLength > 4) {
						// A missing or non-numeric film id becomes -1.
						item.filmId = json2.optLong(3, -1);
						item.filmTitle = json2.isNull(4) ? null : json2.getString(4);
					}
				}
			}
			values[i] = item;
		}
		
		return values;
	}

	@Override
	protected void saveSuccessResponseData(PersonImage[] values, int dataTypeId, int dataVer) throws SQLException, InstantiationException, IllegalAccessException {
		helper.commit(values, dataTypeId, dataVer);
	}

	@Override
	protected String createApiSignature() {
		// The signature carries the range bounds of the page; for example, page 2 gives
		// [id,200,300].
		return getMethodName() + " [" + personId + "," + (pageNo * PAGE_SIZE) + "," + ((pageNo + 1) * PAGE_SIZE) + "]";
	}

	@Override
	protected boolean isCachedResultValid() {
		return helper.isAllreadyReady();
	}
	
	@Override
	protected Intent getBroadcastIntent() {
		return prepareBroadcastIntent("com.sytanor.android.action.API_GET_PERSON_IMAGES", personId, pageNo);
	}	
	
	private void updateOtherPersons(PersonImage objImg, JSONArray json) throws JSONException {
		if (json == null)
			return;
		int length = json.length();
		if (json.length() <= 0)
			return;
		
		long arrIds[] = new long[length];
		String arrNames[] = new String[length];
		for (int i = 0; i < length; i++) {
			JSONArray json2 = json.getJSONArray(i);
			// An empty inner pair is skipped, which leaves 0 and null at that index, so both
			// arrays stay aligned with the JSON positions.
			if (json2.length() <= 0)
				continue;
			arrIds[i] = json2.getLong(0);
			arrNames[i] = json2.getString(1);
		}
		objImg.otherPersonsIds = arrIds;
		objImg.otherPersonsNames = arrNames;
	}
	
	/**
	 * A null or empty array leaves photoSources untouched; otherwise every element must be
	 * readable as a string.
	 */
	private void updateSources(PersonImage objImg, JSONArray json) throws JSONException {
		if (json == null)
			return;
		
		int length = json.length();
		if (length <= 0)
			return;
		
		String arrStr[] = new String[length];
		for (int i = 0; i < length; i++) {
			arrStr[i] = json.getString(i);				
		}
		objImg.photoSources = arrStr;
	}
}
