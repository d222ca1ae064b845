/*
 * Fetches one page of comments for a film and caches each film/page pair separately. onInit builds
 * the page-specific helper used by the validity check and the commit. The response is an array of
 * positional comment arrays turned into FilmComment objects. The signature expresses the page as
 * an offset range of PAGE_SIZE items.
 */
package com.sytanor.android.api.methods.get;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.cache.CacheHelperTwoTables;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.db.FilmComment;
import com.sytanor.android.data.db.cache.CacheHintFilmComment;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Client API method for collecting film comments data.
 *
 */
public class GetFilmComments extends CommonGetMethodCall<FilmComment[]> {

    public static final String METHOD_NAME = "getFilmComments";

    /**
     * Used only to turn the page number into the offset range in the signature.
     */
    public static final int PAGE_SIZE = 5;

    final long filmId;
    final int  pageNo;

    private FilmCommentsCacheHelper helper;

    public GetFilmComments(long filmId, int pageNo,  ApiMethodCallback... callbacks) {
        super(METHOD_NAME, callbacks);
        this.filmId = filmId;
        this.pageNo = pageNo;
    }

    @Override
    protected void onInit() throws Exception {
        // Each film and page gets its own cache entry, named getFilmComments_filmId_pageNo.
        helper = new FilmCommentsCacheHelper(filmId, pageNo);
    }

    @Override
    protected FilmComment[] parseSuccessResponseData(
            String responseContent) throws JSONException {
        FilmComment[] result = null;
        // A literal null or an empty array leaves the result null, and that null is what gets
        // committed.
        if( ! "null".equalsIgnoreCase(responseContent)) {
            JSONArray jsonArray = new JSONArray(responseContent);
            final int electsCount = jsonArray.length();
            if(electsCount > 0) {
                result = new FilmComment[electsCount];
                for(int i=0; i< electsCount; i++) {
                    JSONArray jsonComment = jsonArray.getJSONArray(i);
                    FilmComment comment = new FilmComment();
                    comment.filmId = filmId;
                    // Author id and image path become null when JSON null. Rate falls back to 0.0
                    // when absent or not numeric, while name and text are required.
                    comment.authorUserId = jsonComment.isNull(0)? null:jsonComment.getLong(0);
                    comment.authorName = jsonComment.getString(1);
                    comment.authorImagePath = jsonComment.isNull(2)? null:jsonComment.optString(2, null);
                    comment.rate = jsonComment.optDouble(3, 0.0d);
                    comment.commentText = jsonComment.getString(4);

                    result[i] = comment;
                }
            }
        }
        return result;
    }

    @Override
    protected void saveSuccessResponseData(FilmComment[] responseData,
            int contentResultFlag, int cacheStatus) throws SQLException,
            InstantiationException, IllegalAccessException {
        helper.commit(responseData, contentResultFlag, cacheStatus);

    }


    @Override
    protected String createApiSignature() {
        // The range runs from pageNo*5 to (pageNo+1)*5, so film 42, page 2 gives getFilmComments
        // [42,10,15].
        return new StringBuilder(getMethodName())
        .append(" [").append(filmId).append(",").append(pageNo* PAGE_SIZE).append(",")
                .append((pageNo + 1) * PAGE_SIZE).append("]").toString();
    }

    @Override
	protected boolean isCachedResultValid() {
		return helper.isAllreadyReady();
	}

	@Override
	protected Intent getBroadcastIntent() {
        // Both film id and page number go into the intent.
        return prepareBroadcastIntent("com.sytanor.android.action.API_GET_FILM_COMMENTS", filmId, pageNo);
	}

    static class FilmCommentsCacheHelper extends
            CacheHelperTwoTables<String, CacheHintFilmComment, FilmComment> {
        FilmCommentsCacheHelper(long filmId, int pageNo) {
            super(METHOD_NAME + "_" + filmId + "_" + pageNo, CacheHintFilmComment.class,
                    FilmComment.class);
        }
    }
}
