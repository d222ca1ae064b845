/*
 * Keeps the title, comment and icon views of a placeholder layout, cached in the root view's tag
 * so repeated fromView calls on one view reuse one holder. Both prepare overloads fill the texts
 * through ViewUtils.setTextOrHide, set the icon and return this for chaining.
 */
package com.sytanor.android.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.util.ViewUtils;

public class DummyViewTag {

  public final View view;
  public final TextView title;
  public final TextView comment;
  public final ImageView icon;

  public static DummyViewTag create(Context context) {
    // Inflated with no parent; the caller attaches the returned view.
    View layout = LayoutInflater.from(context).inflate(R.layout.dummy_view, null);
    return fromView(layout);
  }

  public static DummyViewTag fromView(View view) {
    // The tag must be null or a DummyViewTag; any other tag type makes this cast throw
    // ClassCastException.
    DummyViewTag result = (DummyViewTag) view.getTag();
    if (result == null) {
      result = new DummyViewTag(view);
      view.setTag(result);
    }
    return result;
  }

  /**
   * Protected so subclasses can look up further views in the same layout.
   */
  protected DummyViewTag(View layout) {
    view = layout;
    title = (TextView) layout.findViewById(R.id.text);
    comment = (TextView) layout.findViewById(R.id.commentText);
    icon = (ImageView) layout.findViewById(R.id.image);
  }

  public DummyViewTag prepare(int titleResId, int commentResId, int iconResId) {
    ViewUtils.setTextOrHide(title, titleResId);
    ViewUtils.setTextOrHide(comment, commentResId);
    icon.setImageResource(iconResId);
    return this;
  }

  public DummyViewTag prepare(CharSequence title, CharSequence comment, int iconResId) {
    ViewUtils.setTextOrHide(this.title, title);
    ViewUtils.setTextOrHide(this.comment, comment);
    icon.setImageResource(iconResId);
    return this;
  }
}
