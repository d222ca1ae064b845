/*
 * Adds a Facebook connect button to the placeholder holder. Its visibility follows fbButtonEnabled
 * and the current session: it is shown only when enabled and the user is not both logged in and
 * Facebook-connected. The three-argument prepare overloads enable it by default, and the
 * four-argument ones update the button before the base text and icon.
 */
package com.sytanor.android.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.sytanor.android.R;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.util.ActivityUtil;

public class DummyViewWithFbButtonTag extends DummyViewTag implements View.OnClickListener {

  public final View fbLoginButton;

  public static DummyViewWithFbButtonTag create(Context context) {
    View layout = LayoutInflater.from(context).inflate(R.layout.dummy_view_with_connect_buttons, null);
    return fromView(layout);
  }

  /**
   * Hides the base fromView; a view already tagged with a plain DummyViewTag makes this cast
   * throw.
   */
  public static DummyViewWithFbButtonTag fromView(View view) {
    DummyViewWithFbButtonTag result = (DummyViewWithFbButtonTag) view.getTag();
    if (result == null) {
      result = new DummyViewWithFbButtonTag(view);
      view.setTag(result);
    }
    return result;
  }

  /**
   * Field initializers run after super(layout), so this is set before any prepare call.
   */
  boolean fbButtonEnabled = true;

  protected DummyViewWithFbButtonTag(View layout) {
    super(layout);
    fbLoginButton = layout.findViewById(R.id.fbLoginButton);
  }

  @Override
  public DummyViewWithFbButtonTag prepare(int titleResId, int commentResId, int iconResId) {
    return prepare(titleResId, commentResId, iconResId, true);
  }

  @Override
  public DummyViewWithFbButtonTag prepare(CharSequence title, CharSequence comment, int iconResId) {
    return prepare(title, comment, iconResId, true);
  }

  public DummyViewWithFbButtonTag prepare(int titleResId, int commentResId, int iconResId, boolean fbButtonEnabled) {
    updateFbButtonState(fbButtonEnabled);
    // The cast holds because the base prepare returns this.
    return (DummyViewWithFbButtonTag) super.prepare(titleResId, commentResId, iconResId);
  }

  public DummyViewWithFbButtonTag prepare(CharSequence title, CharSequence comment, int iconResId, boolean fbButtonEnabled) {
    updateFbButtonState(fbButtonEnabled);
    return (DummyViewWithFbButtonTag) super.prepare(title, comment, iconResId);
  }

  public void updateFbButtonState(boolean fbButtonEnabled) {
    this.fbButtonEnabled = fbButtonEnabled;
    if (fbButtonEnabled) {
      // Logged in and connected gives GONE; logged in without Facebook, or not logged in, gives
      // VISIBLE.
      fbLoginButton.setVisibility(UserSession.isLoggedIn() && UserSession.getInstance().facebookConnected ? View.GONE : View.VISIBLE);
    } else {
      fbLoginButton.setVisibility(View.GONE);
    }
  }

  @Override
  public void onClick(View v) {
    ActivityUtil.openLoginActivity(v.getContext(), false);
  }
}
