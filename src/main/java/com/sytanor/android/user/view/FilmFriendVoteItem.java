/*
 * Row for a friend's vote in a film-centred list, adding the film title, poster, comment count,
 * comment button and favourite marker to BaseVoteItem. Callers bind setFilm, whose filmId drives
 * navigation, then setWallEntry for likes, comments and own-vote state, then setVote for the rate,
 * comment, seen time and favourite flag. Tapping the row opens the film page, and tapping the
 * comment button or a counter opens the vote's discussion. A filmId of -1 stands for "no film" and
 * blocks navigation from the row and the comment button.
 */
package com.sytanor.android.user.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.api.ImageHintHelper;
import com.sytanor.android.data.db.Film;
import com.sytanor.android.data.db.UserFilmVote;
import com.sytanor.android.data.db.UserFriendFilmVote;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.util.ViewUtils;

public class FilmFriendVoteItem extends BaseVoteItem {

    TextView vFilmTitle;
    TextView vCommentsCount;
    TextView vCommentButton;
    /**
     * -1 means no film is bound; setFilm(null) restores it.
     */
    long filmId = -1;

    /**
     * Mirrors the last value passed to setLoggedUserState; the comment button passes its inverse
     * when opening the vote.
     */
    boolean isLoggedUser;

	/**
	 * Inflated without attaching to the parent, so the parent's layout params still apply; the
	 * layout root must be this class, or the cast fails.
	 */
	public static FilmFriendVoteItem inflateInstance(ViewGroup parent){
		return (FilmFriendVoteItem) LayoutInflater.from(parent.getContext()).inflate(R.layout.friend_film_vote_item, parent, false);
	}

    public FilmFriendVoteItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FilmFriendVoteItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public void onClick(View v) {
        // A tap on the row itself, not on a child view.
        if (v == this){
            if (filmId != -1){
                ActivityUtil.openFilmPage(getContext(), filmId);
            }
        }else{
            if (v == vCommentButton){
                if (filmId != -1 && wallEntry != null){
                    // The final flag is true only when the vote is not the current user's.
                    ActivityUtil.openVoteFilmFriend(getContext(), filmId, wallEntry.friendUserId, !isLoggedUser);
                }
            }else{
                if (v == vCommentsCount || v == vLikesCount){
                    // The counters open the same screen as the comment button, but always with the
                    // flag set to false.
                    ActivityUtil.openVoteFilmFriend(getContext(), filmId, wallEntry.friendUserId, false);
                }else{
                	super.onClick(v);                	
                }
            }
        }
    }

    @Override
    public void setWallEntry(UserFriendFilmVote entry) {
        // The base class assigns wallEntry before it calls setLoggedUserState, so hasWallEntries
        // already sees the new entry's counts.
        super.setWallEntry(entry);
        if (entry == null){
            ViewUtils.setTextOrHide(vCommentsCount, null);
        }else{
            ViewUtils.setTextOrHide(vCommentsCount, entry.commentsCount > 0 ? String.valueOf(entry.commentsCount) : null);
        }
    }

    /**
     * A null vote resets the rate, comment and time through the base setVote. The favourite marker
     * becomes INVISIBLE rather than GONE, so its space stays reserved.
     */
    public void setVote(UserFilmVote v){
        if (v == null){
        	setVote(0,null, null);
        	vFavourite.setVisibility(INVISIBLE);
        }else{
            setVote(v.rate, v.comment, v.getSeen());
            if (v.favorite){
            	vFavourite.setVisibility(VISIBLE);
            }else{
            	vFavourite.setVisibility(INVISIBLE);
            }
        }
    }
	public void setFilm(Film film) {
        if (film == null){
            filmId = -1;
            vFilmTitle.setText("");
            vThumb.clearUrlPrefixAndPath();
        }else{
            filmId = film.getId();
            vFilmTitle.setText(film.title);
            vThumb.loadUrlPrefixAndPath(ImageHintHelper.getImageHintTvXhigh(film, 4,2));
        }
    }

    @Override
    protected void setLoggedUserState(boolean logged) {
        super.setLoggedUserState(logged);
        isLoggedUser = logged;
        // On the user's own vote, the button shows the opinions label and appears only when likes
        // or comments exist; on other votes, it is a comment button and always visible.
        if (logged){
            vCommentButton.setText(R.string.common_opinions_on_my_rate);
            vCommentButton.setVisibility(hasWallEntries() ? VISIBLE : GONE);
        }else{
            vCommentButton.setText(R.string.common_comment);
            vCommentButton.setVisibility(VISIBLE);
        }
    }

    protected boolean hasWallEntries(){
        // For example, likesCount 0 and commentsCount 3 gives true, while a null entry gives
        // false.
        return wallEntry != null && (wallEntry.likesCount > 0 || wallEntry.commentsCount > 0) ;
    }

    /**
     * Assigned only in onFinishInflate, so setVote must not run before inflation finishes.
     */
    ImageView vFavourite;
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        vFilmTitle = (TextView) findViewById(R.id.filmTitle);
        vCommentsCount = (TextView) findViewById(R.id.commentsCount);
        vCommentButton = (TextView) findViewById(R.id.commentButton);

        // The layout must contain the likesCount, commentsCount and commentButton views, because
        // none of these calls is null-checked.
        vLikesCount.setOnClickListener(this);
        vCommentsCount.setOnClickListener(this);
        vCommentButton.setOnClickListener(this);
        // Makes the whole row tappable, which leads to the film page.
        setOnClickListener(this);
        vFavourite = (ImageView) findViewById(R.id.rateFavourite);
    }
}
