/*
 * A review footer with a circular author avatar and a two-line text: the author name in bold, then
 * a gray caption from resources. Both constructors call init, which builds the two spans and
 * inflates the layout into this view, so setAuthor can be used right after construction. The
 * avatar loads asynchronously through ImageLoader and is masked in the callback.
 */
package com.sytanor.android.cinema.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.api.ImageLoader;
import com.sytanor.android.util.StringUtil;
import com.sytanor.android.view.LoadableImageView;
import com.sytanor.android.view.MaskedBitmapDrawable;

public class ReviewAuthorFooter extends RelativeLayout {
   private TextView vText;
   private LoadableImageView vThumb;

   TextAppearanceSpan boldSpan;
   TextAppearanceSpan graySpan;

   public ReviewAuthorFooter(final Context context, final AttributeSet attrs) {
      super(context, attrs);
      init();
   }

   public ReviewAuthorFooter(final Context context, final AttributeSet attrs, final int defStyle) {
      super(context, attrs, defStyle);
      init();
   }

   public void setAuthor(String imageUrl, String authorName) {
   	if (!TextUtils.isEmpty(authorName)) {
   		// The newline is included in the bold range. For a 5-character name, bold covers 0..6 and
   		// gray starts at 6.
   		SpannableStringBuilder authorSpanName = new SpannableStringBuilder(authorName).append("\n");
			int boldEnd = authorSpanName.length();
			authorSpanName.setSpan(boldSpan, 0, boldEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			String reviewAuthor = getContext().getString(R.string.review_author);
			authorSpanName.append(reviewAuthor);
			authorSpanName.setSpan(graySpan, boldEnd, authorSpanName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			vText.setText(authorSpanName, TextView.BufferType.SPANNABLE);
		} else vText.setText("");

	   // Without an image URL, no load starts and the thumbnail is left untouched.
	   if (StringUtil.hasText(imageUrl)) {
		   ImageLoader.getInstance().loadImage("userImageUrl", imageUrl, vThumb, new ImageLoader.Callback() {
			   @Override
			   public void onImageLoaded(Bitmap bitmap) {
				   // Combines the loaded bitmap with the circle_mask resource, which the cast
				   // assumes is a bitmap drawable.
				   vThumb.setImageDrawable(new MaskedBitmapDrawable(vThumb.getResources(), bitmap, ((BitmapDrawable)vThumb.getResources().getDrawable(R.drawable.circle_mask)).getBitmap()));
			   }

			   @Override
			   public void onCancel() {

			   }
		   });
	   }
	}

   protected void init() {
	   // The spans are built before inflating because setAuthor reuses these two instances on
	   // every call.
	   boldSpan = new TextAppearanceSpan(getContext(), R.style.FwText_Bold_Dark);
	   graySpan = new TextAppearanceSpan(getContext(), R.style.FwText_Gray);

	   inflate(getContext(), R.layout.film_review_author_footer, this);
	   vThumb = (LoadableImageView)findViewById(R.id.thumb);
	   vText = (TextView) findViewById(R.id.text);
   }
}
