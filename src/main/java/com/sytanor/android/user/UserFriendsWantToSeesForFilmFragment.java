/*
 * Lists the current user's friends who want to see one film, read from the local database.
 * displayFriendsWantToSees runs a database task that first counts the user's friends. Only when
 * there are some does it load their want-to-see entries and the film's info. afterQuery stores the
 * count, fills the adapter and calls updateEmptyView, which tells the no-friends case apart from
 * friends with no entries. Its connect buttons reload the host activity when a connect call
 * returns.
 */
package com.sytanor.android.user;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.activity.ApiClientFragment;
import com.sytanor.android.common.adapter.EntityListAdapter;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.FilmInfo;
import com.sytanor.android.data.db.UserFriendFilmWantToSee;
import com.sytanor.android.user.view.FilmFriendWantToSeeItem;
import com.sytanor.android.util.RepertoireUtil;
import com.sytanor.android.util.StringUtil;
import com.sytanor.android.util.UserDataUtil;
import com.sytanor.android.util.ViewUtils;

import java.sql.SQLException;
import java.text.ChoiceFormat;
import java.util.List;

public class UserFriendsWantToSeesForFilmFragment extends ApiClientFragment
{
    /**
     * Stays -1 until onCreateView reads the argument.
     */
    long filmId = -1;
    long friendsCount;
    
    /**
     * Set in runQuery only when friends exist; updateEmptyView falls back to film type 0 while it
     * is null.
     */
    FilmInfo filmInfo;

    ListView vList;

    /**
     * Each row receives its whole entry through setFriendsWantToSee.
     */
    final EntityListAdapter<UserFriendFilmWantToSee> adapter = new EntityListAdapter<UserFriendFilmWantToSee>()
    {
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            FilmFriendWantToSeeItem view;
            if (convertView == null)
                view = FilmFriendWantToSeeItem.inflateInstance(parent);
            else
                view = (FilmFriendWantToSeeItem) convertView;

            view.setFriendsWantToSee(getItem(position));

            return view;
        }
    };
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = ViewUtils.createBaseListWithEmptyTag(container);
        
        filmId = getArguments().getLong("com.sytanor.android.extra.FILM_ID", -1);

        vList = (ListView) v.findViewById(R.id.listView);
        vList.setAnimationCacheEnabled(true);
        vList.setAdapter(adapter);
        
        displayFriendsWantToSees();
        
        return v;
    }
    
    void displayFriendsWantToSees()
    {
        // Runs under id 0 of the task manager. With zero friends, the pair carries a null list,
        // which empties the adapter.
        getOrCreateOrmliteTaskManager().runTask(0, new FwOrmliteTask<Pair<Long, List<UserFriendFilmWantToSee>>>()
        {
            @Override
            protected Pair<Long, List<UserFriendFilmWantToSee>> runQuery(FwOrmLiteHelper helper) throws SQLException
            {
                Pair<Long, List<UserFriendFilmWantToSee>> result;
                
                Long friendsCount = UserDataUtil.getCurrentUserFriendsCount(helper);
                
                if (friendsCount > 0)
                {
                    List<UserFriendFilmWantToSee> friendWts = UserDataUtil.getCurrentUserFriendsWantToSeesForFilm(helper, filmId);
                    // Loads friend info into the entries before they reach the rows.
                    UserDataUtil.loadUserInfo(helper, friendWts);

                    filmInfo = RepertoireUtil.getFilmInfoById(helper, filmId);
                    
                    result = new Pair<Long, List<UserFriendFilmWantToSee>>(friendsCount, friendWts);
                }
                else
                    result = new Pair<Long, List<UserFriendFilmWantToSee>>(friendsCount, null);
                
                return result;
            }

            @Override
            protected void afterQuery(Pair<Long, List<UserFriendFilmWantToSee>> result)
            {
                // A null result counts as having no friends.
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
        // Resource pattern that maps the numeric film type to the word used in the message.
        ChoiceFormat filmTypeFormat = new ChoiceFormat(StringUtil.getString(R.string.dummy_text_friends_wts_forfilm_type));
        
        // The host must be a UserFriendsFilmConnectionsActivity, and it reloads when a connect
        // call returns.
        ApiMethodCallback callback = new ApiMethodCallback(getApiClientActivity())
        {
            @Override
            public void onMethodReturn(ApiMethodCall<?> method)
            {
                ((UserFriendsFilmConnectionsActivity)getApiClientActivity()).reload();
            }
        };

        // With zero friends, the no-friends text is shown and the connect flag is true; otherwise
        // friends exist but none wants to see the film.
        if (friendsCount == 0)
        {
            ViewUtils.updateEmptyView(vList.getEmptyView(), 
                    R.string.dummy_text_friends_wts_forfilm_nofriends, 
                    R.string.dummy_comment_friends_wts_forfilm_nofriends,
                    R.drawable.dummy_icon_eye);
            
            ViewUtils.updateEmptyViewConnectButtons(vList.getEmptyView(), true, getApiClientActivity(), callback);
        }
        else
        {   
            ViewUtils.updateEmptyView(vList.getEmptyView(), 
                    StringUtil.getString(R.string.dummy_text_friends_wts_forfilm, 
                            filmTypeFormat.format(filmInfo != null ? filmInfo.filmType : 0)),
                    StringUtil.getString(R.string.dummy_comment_friends_wts_forfilm),
                    R.drawable.dummy_icon_eye);
            
            ViewUtils.updateEmptyViewConnectButtons(vList.getEmptyView(), false, getApiClientActivity(), callback);
        }
    }
}
