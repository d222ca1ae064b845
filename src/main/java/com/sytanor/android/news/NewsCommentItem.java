/*
 * A list row for one comment that shows the commenter's name, an optional nick, the text, a
 * relative time and a round avatar. When the comment carries friend info, the friend's name, nick
 * and photo are used. Otherwise the row uses the comment's own userName and userPhoto, and the
 * photo is fetched by ImageLoader and masked into a circle. boundComment records the current entry
 * so that a late image callback for a recycled row can be dropped.
 */
package com.sytanor.android.news;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.api.ImageHintHelper;
import com.sytanor.android.api.ImageLoader;
import com.sytanor.android.common.TimeDistance;
import com.sytanor.android.data.db.NewsComment;
import com.sytanor.android.user.view.UserImageHelper;
import com.sytanor.android.util.StringUtil;
import com.sytanor.android.util.ViewUtils;
import com.sytanor.android.view.LoadableImageView;
import com.sytanor.android.view.MaskedBitmapDrawable;

public class NewsCommentItem extends RelativeLayout {

	public static NewsCommentItem inflateInstance(ViewGroup parent) {
		return (NewsCommentItem) LayoutInflater.from(parent.getContext()).inflate(R.layout.news_comment_item, parent,
				false);
	}

	/**
	 * Shared by all rows; precision 0 is passed to every TimeDistance.getMessage call here.
	 */
	private static final TimeDistance.Options timeOptions = new TimeDistance.Options();
	static {
		timeOptions.precision = 0;
	}

	private TextView vUserName;
	private TextView vComment;
	private TextView vTimestamp;
	private TextView vNick;

	public NewsCommentItem(Context context, AttributeSet att) {
		super(context, att);
	}

	public NewsCommentItem(Context context, AttributeSet att, int defStyle) {
		super(context, att, defStyle);
	}

	private LoadableImageView vThumb;
	private NewsComment boundComment;

	protected void onFinishInflate() {
		vThumb = (LoadableImageView) findViewById(R.id.imageThumb);
		vUserName = (TextView) findViewById(R.id.userName);
		vNick = (TextView) findViewById(R.id.nick);
		vComment = (TextView) findViewById(R.id.commentText);
		vTimestamp = (TextView) findViewById(R.id.commentTime);
	}

	/**
	 * A null entry clears the image and hides every text field, as for an empty row.
	 */
	public void setCommentEntry(NewsComment newsComment) {
		boundComment = newsComment;
		if (newsComment == null) {
			vThumb.setImageResource(0);
			vThumb.clearUrlPrefixAndPath();
			ViewUtils.setTextOrHide(vUserName, "");
			ViewUtils.setTextOrHide(vNick, "");
			ViewUtils.setTextOrHide(vComment, "");
			ViewUtils.setTextOrHide(vTimestamp, "");
		} else {
			// A friend entry without a full name falls back to userName and hides the nick.
			if (newsComment.friendInfo != null && StringUtil.hasText(newsComment.friendInfo.friendFirstAndLastName)) {
				ViewUtils.setTextOrHide(vUserName, newsComment.friendInfo.friendFirstAndLastName);
				ViewUtils.setTextOrHide(vNick, newsComment.friendInfo.friendNick);
			} else {
				ViewUtils.setTextOrHide(vUserName, newsComment.userName);
				vNick.setVisibility(GONE);
			}
			ViewUtils.setTextOrHide(vComment, newsComment.comment);
			// Timestamps below zero hide the time field.
			ViewUtils.setTextOrHide(vTimestamp,
					newsComment.timestamp > -1 ? TimeDistance.getMessage(newsComment.timestamp, timeOptions) : null);
			if (newsComment.friendInfo != null) {
				UserImageHelper.loadUserFriendImageNormalSizeForFacebook(newsComment.friendInfo, vThumb);
			} else {
				// The default avatar stays as background until the bitmap arrives; onImageLoaded
				// removes it. The new tag stops a pending friend's photo from landing here.
				vThumb.setTag(newsComment);
				vThumb.setBackgroundResource(R.drawable.avatar_user);
				vThumb.setImageResource(0);
				if (StringUtil.hasText(newsComment.userPhoto)) {
					// The rewrite is stored on the entity itself, so a later bind of the same
					// object finds no ".0.jpg" left and leaves the path unchanged.
					newsComment.userPhoto = newsComment.userPhoto.replace(".0.jpg", ".2.jpg");
					final NewsComment requested = newsComment;
					ImageLoader.getInstance().loadImage(ImageHintHelper.getImageHintXHigh(newsComment),
							new ImageLoader.Callback() {

								@Override
								public void onImageLoaded(Bitmap bitmap) {
									// Compared by identity: if the row was rebound to another
									// comment, or to null, before the bitmap arrived, the bitmap
									// is discarded.
									if (boundComment != requested) {
										return;
									}
									vThumb.setBackground(null);
									// The bitmap is drawn through the circle_mask bitmap taken
									// from resources.
									MaskedBitmapDrawable d = new MaskedBitmapDrawable(vThumb.getResources(), bitmap,
											((BitmapDrawable) vThumb.getResources()
													.getDrawable(R.drawable.circle_mask)).getBitmap());
									vThumb.setImageDrawable(d);
								}

								@Override
								public void onCancel() {
								}
							});
				}
			}

		}
	}
}
