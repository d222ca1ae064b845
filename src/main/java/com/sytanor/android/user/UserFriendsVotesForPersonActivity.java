/*
 * Shows the votes that the current user's friends gave one person, with a line giving how many
 * rated and their average. onCreate builds the layout and then closes through a dialog unless a
 * person id was passed and a user is logged in. Otherwise it sets the title and starts loadHelper,
 * which calls two API methods. A getPersonInfoFull update triggers a title lookup. When the votes
 * call returns, displayFriendsVotes reads the votes from the database, drops the user's own vote,
 * and fills the list and summary. Managed task ids 0 and 1 keep the title load and the list load
 * apart.
 */
package com.sytanor.android.user;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.activity.ApiLoadHelperWithMessage;
import com.sytanor.android.api.methods.get.GetPersonInfoFull;
import com.sytanor.android.api.methods.get.GetUserFriendsPersonVotesByPerson;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.common.adapter.BaseListAdapter;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.Person;
import com.sytanor.android.data.db.UserFriendPersonVote;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.user.view.UserFriendPersonVoteItem;
import com.sytanor.android.util.RepertoireUtil;
import com.sytanor.android.util.StringUtil;
import com.sytanor.android.util.UserDataUtil;
import com.sytanor.android.util.ViewUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UserFriendsVotesForPersonActivity extends SytanorCommonMenuActivity
{
    /**
     * Shown before closing, for either of the two failed checks in onCreate.
     */
    private static final String msgClose = "Ta strona ma sens tylko dla zalogowanego uzytkownika";
    private static final int msgLoading = R.string.dialog_loading_friends_votes;

    protected long personId = -1;
    protected String personName;

    protected ListView vlist;
    protected TextView friendRatesSummary;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Built before the checks, so vlist and friendRatesSummary exist even when the activity
        // closes early.
        initUI();

        personId = getIntent().getLongExtra("com.sytanor.android.extra.PERSON_ID", -1);

        if (personId == -1)
        {
            showBeforeCloseDialog(msgClose);
            return;
        }

        if (!UserSession.isLoggedIn())
        {
            showBeforeCloseDialog(msgClose);
            return;
        }

        displayPersonTitle();
        loadHelper.start(this, getString(msgLoading));
    }

    protected void displayPersonTitle()
    {
        // A cached name is used directly. Otherwise the person is read from the database under
        // task 0, after cancelling any earlier title task, and the name is cached for later calls.
        if (StringUtil.hasText(personName))
            setBarTitle(personName);
        else
        {
            cancelManagedTask(0);
            runManagedTask(0, new FwOrmliteTask<String>()
            {
                @Override
                protected String runQuery(FwOrmLiteHelper helper) throws SQLException
                {
                    Person person = RepertoireUtil.getPersonById(helper, personId);
                    // A missing person yields null, which leaves the title without a name suffix.
                    return person != null ? person.name : null;
                }

                @Override
                protected void afterQuery(String result)
                {
                    personName = result;
                    setBarTitle(result);
                }
            });
        }
    }

    final ApiLoadHelperWithMessage loadHelper = new ApiLoadHelperWithMessage()
    {
        @Override
        public void onMethodUpdated(ApiMethodCall<?> method)
        {
            String mName = method.getMethodName();
            // Only an update from getPersonInfoFull triggers displayPersonTitle, which queries the
            // database again if no name is cached yet.
            if ("getPersonInfoFull".equals(mName))
                displayPersonTitle();
        }

        @Override
        public void onMethodReturn(ApiMethodCall<?> method)
        {
            // The superclass handling runs first; the list is reloaded only when the votes call
            // returns.
            super.onMethodReturn(method);

            if ("getUserFriendsPersonVotesByPerson".equals(method.getMethodName()))
            {
                displayFriendsVotes();
            }
        };

        @Override
        protected ApiMethodCall<?>[] prepareMethods()
        {
            // Both calls use personId, which onCreate has checked is not -1 before starting the
            // helper.
            return new ApiMethodCall<?>[] {
                    new GetPersonInfoFull(personId),
                    new GetUserFriendsPersonVotesByPerson(personId)
            };
        }
    };

    @Override
    protected void onUserLogout()
    {
        // The page needs a logged-in user, so it closes on logout.
        super.onUserLogout();
        finish();
    }

    @Override
    protected void onDestroy()
    {
        // Stops the API loads before the activity is destroyed.
        loadHelper.stop();
        super.onDestroy();
    }

    void setBarTitle(String personName)
    {
        String title = getString(R.string.userFriends_title);
        // A null or empty name leaves just the base title; otherwise the title is the base text,
        // then ": ", then the name.
        if (StringUtil.hasText(personName))
            title += ": " + personName;

        super.setBarTitle(title);
    }

    final BaseListAdapter<UserFriendPersonVote> adapter = new BaseListAdapter<UserFriendPersonVote>()
    {
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            UserFriendPersonVoteItem view;
            if (convertView == null)
                view = UserFriendPersonVoteItem.inflateInstance(parent);
            else
                view = (UserFriendPersonVoteItem) convertView;

            UserFriendPersonVote entry = getItem(position);
            view.setFriendInfo(entry.getFriendInfo());
            view.setVote(entry.rate, entry.favourite);

            return view;
        }

        @Override
        public long getItemId(int position)
        {
            // Item ids come from the hash of the entity id's string form.
            return getItem(position).getId().toString().hashCode();
        }
    };

    protected void displayFriendsVotes()
    {
        // Task 1 is cancelled first, so only the latest load fills the list.
        cancelManagedTask(1);
        runManagedTask(1, new FwOrmliteTask<List<UserFriendPersonVote>>()
        {
            @Override
            protected List<UserFriendPersonVote> runQuery(FwOrmLiteHelper helper) throws SQLException
            {
                List<UserFriendPersonVote> votes = UserDataUtil.getCurrentUserFriendsVotesForPerson(helper, personId);
                // Returns the votes with friend info loaded, which each row needs for
                // setFriendInfo.
                return UserDataUtil.loadUserInfo(helper, votes);
            }

            @Override
            protected void afterQuery(List<UserFriendPersonVote> result)
            {
                List<UserFriendPersonVote> notMe = new ArrayList<UserFriendPersonVote>(result.size());

                // Drops the current user's own vote, so only friends are listed and averaged.
                for (UserFriendPersonVote v : result)
                {
                    if (v.friendUserId != UserSession.getCurrentUserId())
                        notMe.add(v);
                }

                ViewUtils.updateEmptyView(vlist.getEmptyView(), R.string.userFriends_noFriendsVotes,
                        0, R.drawable.dummy_icon_star);

                friendRatesSummary.setText(calculateAvgFriendsVote(notMe));
                // The summary line is hidden when no friend vote remains.
                friendRatesSummary.setVisibility(notMe == null || notMe.size() <= 0 ? View.GONE : View.VISIBLE);

                adapter.swapData(notMe);
            }
        });
    }

    /**
     * Unlike the film average, only rates above zero count: rates 0, 6 and 8 give a sum of 14 over
     * 2 votes, so the average is 7.0. If no rate is above zero, the no-votes text is returned, so
     * a list of only zero rates still shows that text.
     */
    String calculateAvgFriendsVote(List<UserFriendPersonVote> friendVotes)
    {
        if (friendVotes != null)
        {
            int sum = 0;
            int voteCount = 0;

            for (UserFriendPersonVote v : friendVotes)
            {
                if (v.rate > 0)
                {
                    sum += v.rate;
                    voteCount++;
                }
            }

            if (voteCount > 0)
            {
                float avgRate = (float) sum / voteCount;

                return getResources().getString(R.string.userFriends_friendsVotesSummary, voteCount, String.format("%.1f", avgRate));
            }
        }

        return getResources().getString(R.string.userFriends_noFriendsVotes);
    }

    void initUI()
    {
        setContentView(R.layout.user_friends_person_votes_activity);

        friendRatesSummary = (TextView) findViewById(R.id.subTitle);

        vlist = (ListView) findViewById(R.id.listView);
        vlist.setAnimationCacheEnabled(true);
        vlist.setAdapter(adapter);
        // The list shows this view whenever the adapter has no rows; displayFriendsVotes sets its
        // text.
        vlist.setEmptyView(findViewById(R.id.empty));
    }
}
