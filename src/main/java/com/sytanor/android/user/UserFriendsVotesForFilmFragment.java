/*
 * Lists the current user's friends' votes for one film, read from the local database, under a
 * header row giving how many friends voted and their average rate. displayFriendsVotes runs a
 * database task whose result sets friendsCount and the adapter data. updateEmptyView then picks
 * the empty-list message from friendsCount and filmInfo. Tapping like on a row goes through
 * likeUnlikeHelper. The receiver registered in onCreateView reloads the list when a like, unlike
 * or comment arrives for this film, and is unregistered in onDestroyView.
 */
package com.sytanor.android.user;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.api.activity.ApiClientFragment;
import com.sytanor.android.common.adapter.BaseListAdapter;
import com.sytanor.android.common.adapter.HeaderFooterWrappedAdapter;
import com.sytanor.android.common.adapter.SingleViewAdapter;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.FilmInfo;
import com.sytanor.android.data.db.UserFriendFilmVote;
import com.sytanor.android.user.view.UserFriendVoteItem;
import com.sytanor.android.user.view.VoteFilmFriendListener;
import com.sytanor.android.util.RepertoireUtil;
import com.sytanor.android.util.StringUtil;
import com.sytanor.android.util.UserDataUtil;
import com.sytanor.android.util.ViewUtils;

import java.sql.SQLException;
import java.text.ChoiceFormat;
import java.util.List;

public class UserFriendsVotesForFilmFragment extends ApiClientFragment
{
    /**
     * Stays -1 until onCreateView reads it from the arguments; the receiver compares incoming film
     * ids against it.
     */
    long filmId = -1;
    /**
     * Set only in afterQuery; updateEmptyView reads it to choose between the no-friends and the
     * no-votes messages.
     */
    long friendsCount;
    
    /**
     * Written inside runQuery and only when the user has friends, so otherwise it keeps its
     * earlier value, null at first; updateEmptyView treats null as film type 0.
     */
    FilmInfo filmInfo;

    ListView vList;

    /**
     * Created in onCreateView, and its callback is cleared in onDestroyView, so row like clicks
     * work only while the view exists.
     */
    WallEntryLikeUnlikeHelper likeUnlikeHelper;
    
    /**
     * Toggles the like on a row: an entry the user already likes (iLike) is unliked, and any other
     * entry is liked.
     */
    final VoteFilmFriendListener onLikeClick = new VoteFilmFriendListener()
    {
        @Override
        public void onLikeClick(UserFriendFilmVote wallEntry)
        {
            if (wallEntry.iLike)
                likeUnlikeHelper.unlike(wallEntry);
            else
                likeUnlikeHelper.like(wallEntry);
        }
    };
    
    /**
     * Every event reloads the whole list, but only when it concerns this fragment's film; the user
     * ids are not used.
     */
    final VoteFilmFriendReceiver receiver = new VoteFilmFriendReceiver()
    {
        @Override
        public void onLike(long filmId, long userId, long friendUserId)
        {
            if (filmId == UserFriendsVotesForFilmFragment.this.filmId)
                displayFriendsVotes();
        }
        
        @Override
        public void onUnLike(long filmId, long userId, long friendUserId)
        {
            if (filmId == UserFriendsVotesForFilmFragment.this.filmId)
                displayFriendsVotes();
        }
        
        @Override
        public void onComment(long filmId, long userId)
        {
            if (filmId == UserFriendsVotesForFilmFragment.this.filmId)
                displayFriendsVotes();
        }
    };
    
    /**
     * Rows for the vote list; each shows the friend, rate, comment and timestamp, and keeps its
     * entry so the like button can act on it.
     */
    final BaseListAdapter<UserFriendFilmVote> adapter = new BaseListAdapter<UserFriendFilmVote>()
    {
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            UserFriendVoteItem view;
            // The like listener is set only when a row is inflated, because a recycled row already
            // carries it.
            if (convertView == null)
            {
                view = UserFriendVoteItem.inflateInstance(parent);
                view.setOnLikeClickListener(onLikeClick);
            }
            else
                view = (UserFriendVoteItem) convertView;

            UserFriendFilmVote entry = getItem(position);
            view.setFriendInfo(entry.getFriendInfo());
            view.setVote(entry.rate, entry.comment, entry.timestamp);
            view.setWallEntry(entry);
            
            return view;
        }
        
        @Override
        public long getItemId(int position)
        {
            // Derives the item id from the hash of the entity id's string form, so equal ids give
            // equal item ids.
            return getItem(position).getId().toString().hashCode();
        }
    };

    /**
     * Puts one header row above the vote rows, with no footer; the header reads adapter's data
     * each time it is drawn, so it follows every swapData.
     */
    final HeaderFooterWrappedAdapter headerAdapter = new HeaderFooterWrappedAdapter(new SingleViewAdapter()
    {
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            TextView view;

            if (convertView == null)
                view = ViewUtils.createBaseSubHead(parent);
            else
                view = (TextView) convertView;

            String text = calculateAvgFriendsVote(adapter.getData());
            view.setText(text);

            return view;
        }

        // Averages every rate, zeros included, over the number of votes; for rates 8, 7 and 9 the
        // sum is 24 and the average 8.0. A null or empty list gives the no-votes text.
        String calculateAvgFriendsVote(List<UserFriendFilmVote> friendVotes)
        {
            if (friendVotes != null)
            {
                final int friendsCount = friendVotes.size();
                if (friendsCount > 0)
                {
                    int sum = 0;
                    for (UserFriendFilmVote v : friendVotes)
                        sum += v.rate;

                    float avgRate = (float) sum / friendsCount;

                    // %.1f rounds to one decimal in the default locale, so the decimal separator
                    // may be a comma.
                    return StringUtil.getString(R.string.userFriends_friendsVotesSummary, friendsCount, String.format("%.1f", avgRate));
                }
            }
            
            return StringUtil.getString(R.string.userFriends_noFriendsVotes);
        }
    }, adapter, null );

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = ViewUtils.createBaseListWithEmptyTag(container);
        
        // A missing argument leaves -1, which matches no film id in the receiver.
        filmId = getArguments().getLong("com.sytanor.android.extra.FILM_ID", -1);

        vList = (ListView) v.findViewById(R.id.listView);
        vList.setAnimationCacheEnabled(true);
        // The list gets the wrapper rather than the bare adapter, so the summary header is shown.
        vList.setAdapter(headerAdapter);
        
        likeUnlikeHelper = new WallEntryLikeUnlikeHelper((ApiClientActivity)getActivity());
        // Registered here and unregistered in onDestroyView, so each created view registers once
        // and unregisters once.
        getActivity().registerReceiver(receiver, VoteFilmFriendReceiver.getApiFilter());
        
        displayFriendsVotes();
        
        return v;
    }
    
    @Override
    public void onDestroyView()
    {
        // Unregistering first stops broadcasts from reloading a list whose view is being torn
        // down.
        getActivity().unregisterReceiver(receiver);
        likeUnlikeHelper.clearCallback();
        super.onDestroyView();
    }
    
    void displayFriendsVotes()
    {
        // Runs under task id 0 of the fragment's task manager. When the user has no friends, the
        // vote query is skipped and the list half of the pair is null, which empties the adapter.
        getOrCreateOrmliteTaskManager().runTask(0, new FwOrmliteTask<Pair<Long, List<UserFriendFilmVote>>>()
        {
            @Override
            protected Pair<Long, List<UserFriendFilmVote>> runQuery(FwOrmLiteHelper helper) throws SQLException
            {
                Pair<Long, List<UserFriendFilmVote>> result;
                
                long friendsCount = UserDataUtil.getCurrentUserFriendsCount(helper);
                if (friendsCount > 0)
                {
                    List<UserFriendFilmVote> votes = UserDataUtil.getCurrentUserFriendsVotesForFilm(helper, filmId);
                    // Fills in the friend info that each row reads through getFriendInfo.
                    UserDataUtil.loadUserInfo(helper, votes);

                    filmInfo = RepertoireUtil.getFilmInfoById(helper, filmId);
                    
                    result = new Pair<Long, List<UserFriendFilmVote>>(friendsCount, votes);
                }
                else
                    result = new Pair<Long, List<UserFriendFilmVote>>(friendsCount, null);
                
                return result;
            }

            @Override
            protected void afterQuery(Pair<Long, List<UserFriendFilmVote>> result)
            {
                // A null result is handled the same way as having no friends.
                if (result == null)
                {
                    friendsCount = 0;
                    adapter.swapData(null);
                }
                else
                {
                    friendsCount = result.first; // update connections count
                    adapter.swapData(result.second);
                }
                
                updateEmptyView();
            }
        });
    }
    
    void updateEmptyView()
    {
        // The resource holds a ChoiceFormat pattern that maps the numeric film type to the word
        // used in the message.
        ChoiceFormat filmTypeFormat = new ChoiceFormat(StringUtil.getString(R.string.dummy_text_friends_votes_forfilm_type));
        
        // Passed to the connect buttons; when a connect call returns, the host activity reloads,
        // so the host must be a UserFriendsFilmConnectionsActivity or the cast fails.
        ApiMethodCallback callback = new ApiMethodCallback(getApiClientActivity())
        {
            @Override
            public void onMethodReturn(ApiMethodCall<?> method)
            {
                ((UserFriendsFilmConnectionsActivity)getApiClientActivity()).reload();
            }
        };

        // With no friends, the connect message is shown and the buttons flag is true; otherwise
        // friends exist but none voted, and the flag is false.
        if (friendsCount == 0)
        {
            ViewUtils.updateEmptyView(vList.getEmptyView(), 
                    R.string.dummy_text_friends_votes_forfilm_nofriends, 
                    R.string.dummy_comment_friends_votes_forfilm_nofriends,
                    R.drawable.dummy_icon_star);
            
            ViewUtils.updateEmptyViewConnectButtons(vList.getEmptyView(), true, getApiClientActivity(), callback);
        }
        else
        {   
            ViewUtils.updateEmptyView(vList.getEmptyView(), 
                    StringUtil.getString(R.string.dummy_text_friends_votes_forfilm, 
                            filmTypeFormat.format(filmInfo != null ? filmInfo.filmType : 0)),
                    StringUtil.getString(R.string.dummy_comment_friends_votes_forfilm),
                    R.drawable.dummy_icon_star);
            
            ViewUtils.updateEmptyViewConnectButtons(vList.getEmptyView(), false, getApiClientActivity(), callback);
        }
    }
}
