/*
 * Shows one image named by intent extras and reports the user's gesture as the result. A tap
 * finishes with RESULT_CANCELED; a fling finishes with RESULT_OK and an intent whose action is
 * NEXT or PREV. onStart loads only when the path or prefix changed or nothing is drawn yet, and
 * onStop cancels the load held in callback. All touches go to the gesture detector.
 */
package com.sytanor.android.common;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.sytanor.android.Sytanor;
import com.sytanor.android.R;
import com.sytanor.android.api.ImageHint;
import com.sytanor.android.api.ImageLoader;

/**
 * Displays full image, with tap-to-close and swipe-to-next/previous.
 */
public class DisplayImageActivity extends SytanorCommonMenuActivity {

  private String imagePath;
  private String urlPrefix;

  private ImageLoader.Callback callback;
  private ImageView loadTarget;

  /**
   * Created during field initialization, before onCreate, so it uses the application context.
   */
  private GestureDetector gestureDetector = new GestureDetector(Sytanor.getApp(), new GestureDetector.SimpleOnGestureListener() {
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      setResult(RESULT_CANCELED);
      finish();
      return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      // Negative velityX is a leftward fling: -1200 gives NEXT, 800 gives PREV.
      setResult(RESULT_OK, new Intent(velocityX < 0 ? "com.sytanor.android.action.NEXT" : "com.sytanor.android.action.PREV"));
      finish();
      return false;
    };
  });

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    init();
  }

  @Override
  protected void onStart() {
    super.onStart();
    Intent intent = getIntent();
    String imagePath = intent.getStringExtra("com.sytanor.android.extra.GALLERY_IMAGES");
    String urlPrefix = intent.getStringExtra("com.sytanor.android.extra.URL_PREFIX");
    // Skips reloading when the same image is already shown, as after returning from another
    // screen.
    if (loadTarget.getDrawable() == null || this.imagePath == null || !this.imagePath.equals(imagePath) || this.urlPrefix == null
        || !this.urlPrefix.equals(urlPrefix)) {
      this.imagePath = imagePath;
      this.urlPrefix = urlPrefix;
      updateImage();
    }
  }

  @Override
  protected void onStop() {
    clearLoadingDialog();
    // Cancels the in-flight load so its callback does not run after the activity stops.
    ImageLoader.getInstance().cancelLoad(callback);
    super.onStop();
  }

  private void updateImage() {
    if (imagePath != null && urlPrefix != null) {
      showLoadingDialog(getString(R.string.dialog_loading_image));
      ImageLoader imageLoader = ImageLoader.getInstance();
      // Any earlier load is cancelled first so only the newest request sets the bitmap.
      if (callback != null) {
        imageLoader.cancelLoad(callback);
        callback = null;
      }
      // The callback is stored in the field as the request is made, so onStop can cancel it.
      imageLoader.loadImage(new ImageHint(urlPrefix, imagePath, false), callback = new ImageLoader.Callback() {
        @Override
        public void onImageLoaded(Bitmap bitmap) {
          clearLoadingDialog();
          callback = null;
          loadTarget.setImageBitmap(bitmap);
        }

        @Override
        public void onCancel() {
          loadTarget.destroyDrawingCache();
        }
      });
    }
  }

  @SuppressWarnings("deprecation")
  @SuppressLint("NewApi")
  private void init() {
    setContentView(R.layout.gallery_dialog);
    loadTarget = (ImageView) findViewById(R.id.loadTarget);
    if (Resources.getSystem().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

    }

  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // The detector's result is returned without calling super, so child views never receive
    // touches.
    return gestureDetector.onTouchEvent(event);
  }
}
