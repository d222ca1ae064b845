/*
 * Sends a new birthdate for the logged user to the server and, after success, stores it on the
 * local session user. The date is sent as a formatted string set as the call argument.
 */
package com.sytanor.android.api.methods.post;

import android.text.format.DateFormat;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.data.flat.UserSession;

import java.util.Date;

public class SetUserBirthdate extends ApiMethodCall<Void> {

    private static final String METHOD_NAME = "setUserBirthdate";
    private Date birthday;

    public SetUserBirthdate(Date date, ApiMethodCallback... errorReceivers) {
        super(METHOD_NAME, errorReceivers);
        this.birthday = date;
        // Formats the date as year-month-day, for example 5 March 1990 becomes "1990-03-05".
        setArguments(DateFormat.format("yyyy-MM-dd", date));
    }

    @Override
    protected void onInit() throws Exception {
        // Prevents a call when there is no logged user whose birthdate could be set.
        if (!UserSession.isLoggedIn())
            throw new IllegalStateException("User must be logged in to call setUserBirthdate");
    }

    @Override
    protected boolean isCachedResultValid() {
        return false;
    }

    @Override
    protected int parseSuccessResponse(String response) {
        // The local copy changes only after the server has answered.
        UserSession.getLoggedUser().birthday = birthday;
        return STATUS_SUCCESS_ACTION_EXECUTED;
    }

}
