/*
 * Presents an incoming friend invitation from intent extras and lets the user accept it or ignore
 * it. On every start, a local database check closes the screen if the sender is already a friend.
 * Accept and ignore follow the same path: show a loading dialog, post one API method with a
 * callback, and clear the dialog when it returns. On success the screen finishes, and on failure a
 * retry dialog re-runs the same action from the start. Accepting also opens the friend's info
 * screen, by id when one was passed and otherwise by the displayed nick.
 */
package com.sytanor.android.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.ImageLoader;
import com.sytanor.android.api.methods.post.AcceptInvitation;
import com.sytanor.android.api.methods.post.RejectInvitation;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.common.RetryDialogListener;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.util.UserDataUtil;

import java.sql.SQLException;
import java.text.ChoiceFormat;

public class UserFriendRequestActivity extends SytanorCommonMenuActivity implements View.OnClickListener{

    private ImageView vThumb;
    private TextView vUserName;
    private TextView vUserNick;
    private View confirm;
    private View notNow;
    private TextView requestLabel;

    private long invitationId;
    private long friendUserId;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 marks missing extras. A friendUserId of -1 later makes accept open the info screen by
        // nick instead of by id.
        invitationId = getIntent().getLongExtra("invitationId", -1L);
        friendUserId = getIntent().getLongExtra("com.sytanor.android.extra.USER_ID", -1);
        String nick = getIntent().getStringExtra("nick");
        String thumb = getIntent().getStringExtra("thumb");
        // Defaults to 0 when absent. The value is used only as the number that selects the request
        // label's wording.
        int gender = getIntent().getIntExtra("gender", 0);
        String firstAndLastName = getIntent().getStringExtra("firstAndLastName");
        initUI();
        if(!TextUtils.isEmpty(thumb))
            ImageLoader.getInstance().loadImage("userImageUrl", thumb, vThumb);
        // Null extras leave the layout's default text in place.
        if(firstAndLastName != null){
            vUserName.setText(firstAndLastName);
        }
        if(nick != null){
            vUserNick.setText(nick);
        }
        // ChoiceFormat picks the entry with the largest limit not above gender. For example, a
        // pattern "0#a|1#b|2#c" with gender 1 yields "b", and a gender below the first limit
        // yields the first entry.
        requestLabel.setText(
            new ChoiceFormat(getString(R.string.user_friend_request_label)).format(gender)
        );
    }

    @Override protected void onStart() {
        super.onStart();
        // Runs on every start, not just creation, so returning to this screen after the friendship
        // exists elsewhere closes it.
        exitIfAllreadyIsAFriend();
    }

    private void exitIfAllreadyIsAFriend() {
        // Snapshot of the field taken for the background query.
        final long friendUserId = this.friendUserId;
        runManagedTask(0, new FwOrmliteTask<Boolean>(){
            @Override protected Boolean runQuery(FwOrmLiteHelper helper) throws SQLException {
                return UserDataUtil.isFriendOfCurrentUser(helper, friendUserId);
            }
            @Override protected void afterQuery(Boolean isAllreadyAFriend) {
                if(isAllreadyAFriend)
                    finish();
            }
        });
    }

    private void initUI(){
        setContentView(R.layout.user_friend_request_activity);
        vThumb = (ImageView) findViewById(R.id.thumb);
        vUserName = (TextView) findViewById(R.id.userName);
        vUserNick = (TextView) findViewById(R.id.nick);
        requestLabel = (TextView) findViewById(R.id.friendRequestLabel);
        confirm = findViewById(R.id.confirm);
        notNow = findViewById(R.id.notNow);
        confirm.setOnClickListener(this);
        notNow.setOnClickListener(this);
    }

    @Override public void onClick(View v) {
        if(v == confirm){
            accept();
        }
        else if(v == notNow){
            notNow();
        }
    }

    /**
     * A retry calls this method again, which shows a fresh dialog and posts a new RejectInvitation
     * with the same invitation id.
     */
    private void notNow() {
        showLoadingDialog(getString(R.string.dialog_ignore));

        getApiServiceConnection().sendMethodsPost(
            new RejectInvitation(invitationId, new ApiMethodCallback(this) {
                @Override public void onMethodReturn(ApiMethodCall<?> method) {
                    // The dialog is cleared before branching, so both success and failure leave no
                    // loading dialog behind.
                    clearLoadingDialog();
                    if(method.isSuccess()){
                        finish();
                    }
                    else
                        showRetryLoadDialog(new RetryDialogListener() {
                            @Override protected void onRetryClick() {
                                notNow();
                            }
                        }, method);
                }
            })
        );
    }

    /**
     * Mirrors notNow, but on success it also navigates to the new friend's info screen.
     */
    private void accept() {
        showLoadingDialog(getString(R.string.dialog_accept));

        getApiServiceConnection().sendMethodsPost(
            new AcceptInvitation(invitationId, new ApiMethodCallback(this) {
                @Override public void onMethodReturn(ApiMethodCall<?> method) {
                    clearLoadingDialog();

                    if(method.isSuccess()){
                        // With no id from the intent, the nick text view is used instead; it holds
                        // the intent's nick when one was given.
                        if(friendUserId != -1){
                            ActivityUtil.openUserFriendInfoActivity(UserFriendRequestActivity.this,
                                friendUserId, true);
                        }
                        else
                            ActivityUtil.openUserFriendInfoActivity(UserFriendRequestActivity.this,
                                vUserNick.getText().toString());
                        // Finishing after the new screen is started closes this request, so back
                        // navigation does not return to it.
                        finish();
                    }
                    else
                        showRetryLoadDialog(new RetryDialogListener() {
                            @Override protected void onRetryClick() {
                                accept();
                            }
                        }, method);
                }
            })
        );
    }
}
