/*
 * One row of a seance listing, with a line of hours and an optional info line. Instances come from
 * inflateInstance, and onFinishInflate binds the two text views that setRepertoireInfo writes to.
 */
package com.sytanor.android.cinema.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytanor.android.R;

public class SeanceHoursItem extends RelativeLayout {
   TextView info;
   TextView hours;

   public static SeanceHoursItem inflateInstance(final ViewGroup parent) {
      return (SeanceHoursItem) LayoutInflater.from(parent.getContext()).inflate(R.layout.seance_hours_item, parent, false);
   }

   public SeanceHoursItem(final Context context, final AttributeSet attrs, final int defStyle) {
      super(context, attrs, defStyle);
   }

   public SeanceHoursItem(final Context context, final AttributeSet attrs) {
      super(context, attrs);
   }

   @Override protected void onFinishInflate() {
      info = (TextView) findViewById(R.id.seanceInfo);
      hours = (TextView) findViewById(R.id.seanceHours);
   }

   public void setRepertoireInfo(final CharSequence seanceHours, final CharSequence seanceInfo) {
      // Empty or null info hides the line and clears it, so a reused row shows no stale text.
      if (TextUtils.isEmpty(seanceInfo)) {
         info.setVisibility(View.GONE);
         info.setText("");
      } else {
         info.setText(seanceInfo);
         info.setVisibility(View.VISIBLE);
      }

      // Hours are set on every call, even when the value is null.
      hours.setText(seanceHours);
   }
}
