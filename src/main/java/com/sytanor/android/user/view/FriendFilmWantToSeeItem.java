/*
 * Row for a film that a friend wants to see: title, poster, want-to-see level, event time and a
 * taste-match percentage. Callers fill each part separately through setFilmData, setWantToSee and
 * setUsetTaste. A tap anywhere on the row opens the film page for the stored filmId.
 */
package com.sytanor.android.user.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.api.ImageHintHelper;
import com.sytanor.android.cinema.UserCompatibilityPercentLoader;
import com.sytanor.android.common.TimeDistance;
import com.sytanor.android.data.db.Film;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.util.ViewUtils;
import com.sytanor.android.view.LoadableImageView;
import com.sytanor.android.view.WantToSeeView;

public class FriendFilmWantToSeeItem extends RelativeLayout implements View.OnClickListener {

    public static FriendFilmWantToSeeItem inflateInstance(ViewGroup parent){
        return (FriendFilmWantToSeeItem) LayoutInflater.from(parent.getContext()).inflate(R.layout.friend_film_wanttosee_item, parent, false);
    }

    TextView vFilmTitle;
    /**
     * Set by setFilmData; onClick treats -1 as "no film".
     */
    long filmId;
    LoadableImageView vThumb;
    WantToSeeView vWantToSee;
    TextView vEventTime;
    TextView vTaste;
    UserCompatibilityPercentLoader comLoader = UserCompatibilityPercentLoader.getInstance();

    public FriendFilmWantToSeeItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FriendFilmWantToSeeItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The id is passed separately from the Film, which is used only to choose the poster image.
     */
    public void setFilmData(long filmId, String filmTitle, Film film){
        this.filmId = filmId;
        vFilmTitle.setText(filmTitle);
        vThumb.loadUrlPrefixAndPath(ImageHintHelper.getImageHintTvXhigh(film, 4,2));
    }

    /**
     * Null or 0 hides the view, a negative value shows "??%", and a positive value such as 73
     * shows "73%".
     */
    public void setUsetTaste(Integer percent){
    	if (percent == null || percent == 0){
    		vTaste.setText("");
    		vTaste.setVisibility(GONE);
    	}else{
    	    if (percent < 0){
    	        vTaste.setText("??%");
                vTaste.setVisibility(VISIBLE);
    	        
    	    }else{
      	        vTaste.setText(percent + "%");
      	        vTaste.setVisibility(VISIBLE);
    	    }
    	}
    }

    public void setWantToSee(int wtsLevel, Long time){
        vWantToSee.displayWantToSeeLevel(wtsLevel);
        // A null time hides the time view; otherwise the message uses TimeDistance's default
        // options, not the shared timeOptions.
        ViewUtils.setTextOrHide(vEventTime, time == null ? null : TimeDistance.getMessage(time));
    }

    @Override
    protected void onFinishInflate() {
        vFilmTitle = (TextView) findViewById(R.id.filmTitle);
        vThumb = (LoadableImageView) findViewById(R.id.imageThumb);
        vWantToSee = (WantToSeeView) findViewById(R.id.wantToSee);
        vEventTime = (TextView) findViewById(R.id.eventTime);
        vTaste = (TextView) findViewById(R.id.taste);

        // Only the row itself listens, so every tap goes to the film page.
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // -1 marks "no film", and such taps are ignored.
        if (filmId != -1)
            ActivityUtil.openFilmPage(getContext(), filmId);
    }
}
