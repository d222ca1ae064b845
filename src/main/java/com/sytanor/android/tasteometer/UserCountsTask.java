/*
 * Database task that runs four current-user count queries through UserDataUtil and returns no
 * value. Activities that need the counts override afterQuery and read them from application state,
 * as the tasteometer activities do.
 */
package com.sytanor.android.tasteometer;

import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.util.UserDataUtil;

import java.sql.SQLException;

public class UserCountsTask extends FwOrmliteTask<Void> {

    @Override
    protected Void runQuery(FwOrmLiteHelper helper) throws SQLException {
        UserDataUtil.getCurrentUserFilmVotesCount(helper);
        UserDataUtil.getCurrentUserPersonVotesCount(helper);
        UserDataUtil.getCurrentUserFilmWantToSeeCount(helper);
        UserDataUtil.getCurrentUserFriendsCount(helper);
        return null;
    }

    /**
     * Does nothing by default; subclasses supply the follow-up work.
     */
    @Override
    protected void afterQuery(Void result) {
        
    }

}
