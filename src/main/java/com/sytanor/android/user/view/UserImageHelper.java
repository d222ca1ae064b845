/*
 * Loads a user's avatar into an ImageView, from the stored image path when there is one. Otherwise
 * it loads the Facebook profile picture, which is used only while the logged user is connected to
 * Facebook. Each load first shows the avatar_user placeholder and squares the view, then on
 * success replaces it with the bitmap cut by the circle mask. The view's tag records which user
 * was requested, so a result that arrives after the view was given another user is dropped.
 */
package com.sytanor.android.user.view;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.sytanor.android.R;
import com.sytanor.android.api.ImageHint;
import com.sytanor.android.api.ImageLoader;
import com.sytanor.android.data.db.UserFriendInfo;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.view.MaskedBitmapDrawable;

import java.util.Locale;

/**
 *
 * Helper to provide loading user friend image using it's URL
 * or facebook profile photo based on the facebook's userId.
 *
 */
public class UserImageHelper {

    // image size index for normal-size thumbs
    private final static int USER_THUMB_NORMAL_SIZE_INDEX = 2;
    /**
     * Takes the numeric Facebook user id and asks for a fixed 200 by 200 picture.
     */
    private static final String USER_IMAGE_URL_FORMAT = "http://graph.facebook.com/%d/picture?width=200&height=200";

    /**
     * Returns null when the id is null or the logged user is not Facebook-connected, which leaves
     * the caller on the placeholder.
     */
    public static String getUserFacebookImageUrl(Long facebookUserId) {
        return (facebookUserId != null && isUserFacebookConnected()) ? String.format(Locale.getDefault(),
                USER_IMAGE_URL_FORMAT, facebookUserId) : null;
    }

    /**
     * userFriend must not be null; only its image path and Facebook id are used.
     */
    public static void loadUserFriendImageNormalSizeForFacebook(UserFriendInfo userFriend, ImageView imageThumb) {
        loadUserImage(userFriend.imagePath, userFriend.facebookUserId, imageThumb);
    }

    public static void loadUserFriendImageNormalSizeForFacebook(String userImagePath, Long facebookUserId,
            ImageView imageThumb) {
        loadUserImage(userImagePath, facebookUserId, imageThumb);
    }

    /*
     * Logged user information
     */
    private static boolean isUserFacebookConnected() {
        // Needs both a logged user and the session's facebookConnected flag.
        return UserSession.getLoggedUser() != null && UserSession.getInstance().facebookConnected;
    }

    /*
     * User friend information
     */

    private static void loadUserImage(final String userImagePath, final Long facebookUserId, final ImageView image) {
        final ImageLoader loader = ImageLoader.getInstance();
        // The tag is the plain concatenation, so path null and id 42 give "null42"; the callbacks
        // rebuild the same string to check that the view still wants this image.
        image.setTag(userImagePath + facebookUserId);

        image.setBackgroundResource(R.drawable.avatar_user);
        image.setImageDrawable(null);
        // Makes the view square by copying its height into its width; the layout params must
        // already exist.
        image.getLayoutParams().width = image.getLayoutParams().height;
        // An empty path goes to Facebook; with no usable Facebook address, the view keeps only the
        // placeholder.
        if (TextUtils.isEmpty(userImagePath)) {
            final String facebookImageUrl = getUserFacebookImageUrl(facebookUserId);
            if (!TextUtils.isEmpty(facebookImageUrl)) {
                // facebook thumb
                loader.loadImage(new ImageHint(null, facebookImageUrl, false), new ImageLoader.Callback() {

                    @Override
                    public void onImageLoaded(Bitmap bitmap) {
                        // A mismatch means the view now shows another user, so the late bitmap is
                        // discarded.
                        if (image.getTag().equals(userImagePath + String.valueOf(facebookUserId))) {
                            image.setBackground(null);
                            image.setImageDrawable(new MaskedBitmapDrawable(image.getResources(), bitmap,
                                    ((BitmapDrawable) image.getResources().getDrawable(R.drawable.circle_mask))
                                            .getBitmap()));
                        }
                    }

                    // A cancelled load leaves the placeholder in place.
                    @Override
                    public void onCancel() {
                    }

                });
            }
        } else {
            // Requests the size variant of the stored path selected by
            // USER_THUMB_NORMAL_SIZE_INDEX.
            loader.loadImage(new ImageHint("userImageUrl", ImageLoader.imageSize(userImagePath,
                    USER_THUMB_NORMAL_SIZE_INDEX), false), new ImageLoader.Callback() {

                @Override
                public void onImageLoaded(Bitmap bitmap) {
                    if (image.getTag().equals(userImagePath + String.valueOf(facebookUserId))) {
                        image.setBackground(null);
                        image.setImageDrawable(new MaskedBitmapDrawable(image.getResources(), bitmap,
                                ((BitmapDrawable) image.getResources().getDrawable(R.drawable.circle_mask))
                                        .getBitmap()));
                    }
                }

                @Override
                public void onCancel() {
                }
            });
        }

    }
}
