/*
 * Feed row for a friend's vote event. It builds a two-line styled sentence: a verb with a gender
 * ending and the time, then the film title in bold white followed by the rating and a coloured
 * star. Below it sits a count of the other titles the friend rated, with the plural form chosen
 * from the number. setEvent drives everything: it binds the entry, the friend and the vote through
 * the base classes, then composes the text. Depending on the tapped view and the bound entry,
 * clicks go to the vote discussion, the film page, the friend's profile or the friend's votes
 * list.
 */
package com.sytanor.android.user.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.common.TimeDistance;
import com.sytanor.android.data.db.FriendVoteFilmEvent;
import com.sytanor.android.data.db.UserFriendFilmVote;
import com.sytanor.android.data.db.UserFriendInfo;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.util.ViewUtils;

public class FriendVoteFilmEventItem extends BaseUserVoteItem {

    public static FriendVoteFilmEventItem inflateInstance(ViewGroup parent){
        return (FriendVoteFilmEventItem) LayoutInflater.from(parent.getContext()).inflate(R.layout.friend_vote_film_event_item, parent, false);
    }

    TextView vCommentButton;
    TextView otherFilmsCount;
    TextView vCommentsCount;

    TextView filmTitle;


    public FriendVoteFilmEventItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FriendVoteFilmEventItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onClick(View v) {
        // Row tap: with comments, it opens the vote discussion, otherwise the film page. The final
        // flag is always false here, because v is the row and not the comment button.
        if (v == this){
            if (wallEntry != null){
                if (wallEntry.commentsCount > 0){
                    ActivityUtil.openVoteFilmFriend(getContext(), wallEntry.filmId, wallEntry.friendUserId, v == vCommentButton);
                }else{
                    ActivityUtil.openFilmPage(getContext(), wallEntry.filmId);
                }
            }
        }else if (wallEntry != null){
        if (v == otherFilmsCount){
            ActivityUtil.openUserFriendVotesActivity(getContext(), wallEntry.friendUserId);
        }else{
            if (v == vCommentsCount || v == vLikesCount || v == vCommentButton){
                ActivityUtil.openVoteFilmFriend(getContext(), wallEntry.filmId, wallEntry.friendUserId, v == vCommentButton);
            }else{
                // The avatar opens the profile using the entry's friend id instead of the base
                // class's friendId.
                if (v == vThumb){
                    ActivityUtil.openUserFriendInfoActivity(getContext(), wallEntry.friendUserId, false);
                }else{
                    super.onClick(v);
                }
            }
        }
        }
    }

    /**
     * Gender ending for past-tense verbs: 'M' gives "", 'F' gives "a", and null info, a null sex
     * or any other letter gives "(a)".
     */
    private String getSuffix(UserFriendInfo info){
        if (info == null || info.sex == null) return "(a)";
        switch (info.sex){
        case 'M':
            return "";
        case 'F':
            return "a";
        }
        return "(a)";
    }

    @Override
    public void setWallEntry(UserFriendFilmVote entry) {
        // Same order as the base contract: the base call sets wallEntry and own-vote state before
        // the comment count is shown.
        super.setWallEntry(entry);
        if (entry == null){
            ViewUtils.setTextOrHide(vCommentsCount, null);
        }else{
            ViewUtils.setTextOrHide(vCommentsCount, entry.commentsCount > 0 ? String.valueOf(entry.commentsCount) : null);
        }
    }


    /**
     * ev must not be null. When a vote exists, filmType and filmTitle must be non-null, since both
     * are dereferenced below.
     */
    public void setEvent(FriendVoteFilmEvent ev){
        if (ev.vote == null){
            // The friend's vote is no longer stored: only the film title is shown.
            setWallEntry(null);
            setFriendInfo(null);
            setVote(0, null, null);
            filmTitle.setText(ev.filmTitle);
            otherFilmsCount.setVisibility(GONE);
            return;
        }
        // The entry is bound first so the like and own-vote state are set before the friend and
        // vote fields.
        setWallEntry(ev.vote);
        setFriendInfo(ev.vote.getFriendInfo());
        setVote(ev.vote.rate, ev.vote.comment, ev.vote.timestamp);

        final String voteTimeText;
        final String gender = getSuffix(ev.vote.getFriendInfo());

        String ddef;
        // The "rated" verb is used whenever rate > 0; otherwise the verb depends on whether
        // filmType is "videogame".
        if (ev.filmType.equals("videogame")){
        	if (ev.vote.rate > 0){
        		ddef = "oceni\u0142" + gender;
        	}else{
        		ddef = "gra\u0142" + gender;
        	}
        }else{
        	if (ev.vote.rate > 0){
        		ddef= "oceni\u0142" + gender;
        	}else{
        		ddef = "ogl\u0105da\u0142" + gender;
        	}
        }
        String def;

        if (ev.vote.rate > 0){
            // The non-breaking space keeps the number on the same line as the preceding word; for
            // example, rate 8 gives a 6-character suffix: 4 characters before the digit, then the
            // digit and the star.
            def = " na\u00A0" + ev.vote.rate + "\u2605";
        }else{
            def = "";
        }
        // A timestamp of -1 or less (none) leaves the time text empty.
        if (ev.vote.timestamp > -1){
            voteTimeText = TimeDistance.getMessage(ev.vote.timestamp, timeOptions);
        }else{
            voteTimeText = "";
        }
        String fullYourVote = new StringBuilder()
        .append(ddef)
        .append(" ")
        .append(voteTimeText)
        .append("\n")
        .append(ev.filmTitle)
        .append(def).toString();

        SpannableString spannString = new SpannableString(fullYourVote);
        // The offset is the verb, a space, the time text and a newline, which still count when the
        // time is empty; for example, a 7-character verb and 10-character time put the title at
        // 19.
        int pos = ddef.length() + 1 + voteTimeText.length() + 1;
        int len = ev.filmTitle.length();
        spannString.setSpan(new ForegroundColorSpan(Color.WHITE), pos, pos + len, 0);
        spannString.setSpan(new StyleSpan(Typeface.BOLD), pos, pos + len, 0);
        if (def.length() > 0){
            // skip " na\u00A0" before the rate digits; the last character is the star
            pos = ddef.length() + 1 + voteTimeText.length() + 1 + ev.filmTitle.length() + 4;
            // This counts the rate digits: suffix length minus the 4 leading characters and the
            // star, so rate 8 gives 1 and rate 10 gives 2.
            len = def.length()-5;
            spannString.setSpan(new ForegroundColorSpan(Color.WHITE), pos, pos + len, 0);
            spannString.setSpan(new StyleSpan(Typeface.BOLD), pos, pos + len, 0);
            // Only the single star character after the digits is coloured and scaled by 1.2.
            spannString.setSpan(new ForegroundColorSpan(Color.parseColor("#FABA18")), pos + len, pos + len + 1, 0);
            spannString.setSpan(new RelativeSizeSpan(1.2f), pos + len, pos + len + 1, 0);
        }

        filmTitle.setText(spannString, TextView.BufferType.SPANNABLE);
        
		// These listeners are reattached on every bind, because onFinishInflate in this class does
		// not wire the counters.
		vCommentsCount.setOnClickListener(this);
		vLikesCount.setOnClickListener(this);
		vThumb.setOnClickListener(this);
        if (ev.otherFilmsCount > 0){
        	String lpn = " inne tytu\u0142y";
        	// One uses the singular form. A last digit of 2–4 uses the few-form, except for 12–14.
        	// Everything else, such as 5, 13 or 25, uses the many-form; for example, 22 has last
        	// digit 2 and last two digits 22, so it takes the few-form.
        	if (ev.otherFilmsCount == 1){
        		lpn = " inny tytu\u0142";
        	}else{
        		int l = ev.otherFilmsCount % 10;
        		int pl = ev.otherFilmsCount % 100;
        		if ((pl < 10 || pl > 20)  && (l > 1 && l < 5)){
        			lpn = " inne tytu\u0142y";
        		}else{
        			lpn = " innych tytu\u0142\u00f3w";
        		}
        	}
        	otherFilmsCount.setText("oceni\u0142" + gender + " te\u017c " + ev.otherFilmsCount  + lpn);
        	// The listener is set only while the count is shown, so a hidden row part never opens
        	// the votes list.
        	otherFilmsCount.setOnClickListener(this);
        	otherFilmsCount.setVisibility(VISIBLE);
        }else{
        	otherFilmsCount.setText("");
        	otherFilmsCount.setVisibility(GONE);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In the layout editor, setup stops after the base lookups, so the views below stay null
        // there.
        if (isInEditMode()) return;
        vCommentsCount = (TextView) findViewById(R.id.commentsCount);
        vLikeButton = (TextView) findViewById(R.id.likeButton);
        vCommentButton = (TextView) findViewById(R.id.commentButton);
        vCommentButton.setOnClickListener(this);
        filmTitle = (TextView) findViewById(R.id.filmTitle);
        otherFilmsCount = (TextView) findViewById(R.id.otherFilmsCount);
        // A tap on the row is handled by the v == this branch of onClick.
        setOnClickListener(this);
    }
}
