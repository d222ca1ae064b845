/*
 * A clickable list row for one film in a person's filmography, showing title with year, a role
 * description, a thumbnail and optional user rating, want-to-see, taste and original-title labels.
 * The two static factories inflate a boxed or a wide layout, and inflation runs onFinishInflate,
 * which binds the child views, so the setters only work after that. The view registers itself as
 * its own click listener in the constructor. setRoleInfo stores the film id that onClick later
 * uses to open the film page.
 */
package com.sytanor.android.cinema.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.api.ImageHintHelper;
import com.sytanor.android.data.ImageHolder;
import com.sytanor.android.data.db.UserFilmVote;
import com.sytanor.android.data.db.UserFilmWantToSee;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.util.AssocTypeUtil;
import com.sytanor.android.util.ViewUtils;
import com.sytanor.android.view.LoadableImageView;

public class PersonRoleFilmItem extends RelativeLayout implements View.OnClickListener {
   static final int TEMPLATE_ID_WIDE  = R.layout.person_role_film_item_base;
   static final int TEMPLATE_ID_BOXED = R.layout.person_role_film_item;

   public static PersonRoleFilmItem inflateBoxedTemplate(ViewGroup parent) {
      // attachToRoot is false, so the caller must add the row itself. The cast holds only if the
      // layout's root element is this class.
      return (PersonRoleFilmItem) LayoutInflater.from(parent.getContext()).inflate(R.layout.person_role_film_item, parent, false);
   }

   public static PersonRoleFilmItem inflateWideTemplate(ViewGroup parent) {
      return (PersonRoleFilmItem) LayoutInflater.from(parent.getContext()).inflate(R.layout.person_role_film_item_base, parent, false);
   }

   protected TextView vTitle;
   protected TextView vSubTitle;
   private TextView vUserFilmVote;
   private TextView vUserFilmTaste;
   private TextView vUserFilmWantToSee;
   private TextView vOriginalTitle;
   protected LoadableImageView vImage;

   /**
    * Written by setRoleInfo and read by onClick, where -1 means there is no page to open.
    */
   protected long filmId;

   public PersonRoleFilmItem(final Context context, final AttributeSet attrs) {
      this (context, attrs, 0);
   }

   public PersonRoleFilmItem(final Context context, final AttributeSet attrs, final int defStyle) {
      super(context, attrs, defStyle);
      setOnClickListener(this);
   }

   protected void onFinishInflate() {
      vImage = (LoadableImageView) findViewById(R.id.thumb);
      vTitle = (TextView) findViewById(R.id.title);
      vSubTitle = (TextView) findViewById(R.id.subTitle);
      vOriginalTitle = (TextView) findViewById(R.id.originalTitle);
      vUserFilmVote = (TextView) findViewById(R.id.userVote);
      vUserFilmTaste = (TextView) findViewById(R.id.userTaste);
      vUserFilmWantToSee = (TextView) findViewById(R.id.userWantToSee);
   }

   public void setRoleInfo(long filmId, String filmTitle, ImageHolder image, int assocType, String assocName, String assocAttr, Integer filmYear, int gender, boolean notifiedAssociated) {
      this.filmId = filmId;

      ViewUtils.setFilmTitleAndYear(vTitle, filmTitle, filmYear);

      String displayedRole = AssocTypeUtil.getDescription(assocType, assocName, assocAttr, gender, notifiedAssociated);
      ViewUtils.setTextOrHide(vSubTitle, displayedRole);
      // The thumbnail is chosen from the ImageHolder through the hint helper, and the loaded image
      // replaces any earlier one in a reused row.
      vImage.loadUrlPrefixAndPath(ImageHintHelper.getImageHintLowXHigh(image, 4, 2));
   }

   public void setUserFilmRate(final UserFilmVote userFilmVote, final UserFilmWantToSee userFilmWantToSee) {
      // A missing vote, or a rate of zero or less, yields null. For example, rate 7 yields "7".
      String userRate = userFilmVote == null || userFilmVote.rate <= 0 ? null : String.valueOf(userFilmVote.rate);
      // A want-to-see level of 0 counts as not set. Any other level, negative included, is turned
      // into a localized description.
      String userWantToSee = userFilmWantToSee == null || userFilmWantToSee.level == 0 ? null : UserFilmWantToSee.getLevelDescription(getContext(), userFilmWantToSee.level);
      ViewUtils.setTextOrHide(vUserFilmVote, userRate);
      ViewUtils.setTextOrHide(vUserFilmWantToSee, userWantToSee);
   }

   public void setUserFilmTaste(Integer userTaste, UserFilmVote userFilmVote, UserFilmWantToSee userFilmWantToSee) {
      String userTasteStr = null;

      // Taste appears only when the user has not voted (rate <= 0) and the want-to-see level is
      // not negative. The inner if has no braces and is the sole body of the outer one. For
      // example, taste 85 with no vote gives "85%", while the same taste with rate 6 gives null.
      if ((userFilmWantToSee == null || userFilmWantToSee.level >= 0) && (userFilmVote == null || userFilmVote.rate <= 0))
         if (userTaste != null && userTaste > 0) {
            userTasteStr = userTaste +"%";
         }
      ViewUtils.setTextOrHide(vUserFilmTaste, userTasteStr);
   }

   public void setOriginalTitle(String originalTitle) {
      ViewUtils.setTextOrHide(vOriginalTitle, originalTitle);
   }

   public void onClick(final View v) {
      // Opens the stored film id through ActivityUtil unless it equals -1.
      if (filmId != -1) ActivityUtil.openFilmPage(getContext(), filmId);
   }
}
