package com.sytanor.android.cinema.view;

import android.content.Context;
import android.text.Spanned;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.sytanor.android.R;
import com.sytanor.android.data.SimpleDate;
import com.sytanor.android.data.SimpleTime;
import com.sytanor.android.data.db.Repertoire;

import java.util.Calendar;
import java.util.List;

public class SeanceListingView extends LinearLayout {
   /**
    * One formatter per view; it holds the time against which all rows are compared.
    */
   final PastAndOncomingShowtimes seancesFilter;

   public SeanceListingView(final Context context) {
      super(context);
      seancesFilter = new PastAndOncomingShowtimes(context, R.style.FwText_Smaller_Gray, R.style.FwText_Smaller_Dark);
   }

   public SeanceListingView(final Context context, final AttributeSet attrs) {
      super(context, attrs);
      seancesFilter = new PastAndOncomingShowtimes(context, R.style.FwText_Smaller_Gray, R.style.FwText_Smaller_Dark);
   }

   public void setRepertoireList(final List<Repertoire> repertoire) {
      // A null list is treated as empty and removes every row.
      final int size = repertoire == null ? 0 : repertoire.size();
      allocateRepertoireSize(size);
      if (size > 0) {
         // Time is read once per list, so all rows are split against the same moment.
         seancesFilter.refreshTime();
         for (int i = 0; i < size; i++) setRepertoireAt(i, repertoire.get(i));
      }
   }

   void setRepertoireAt(final int i, final Repertoire repertoire) {
      // Relies on allocateRepertoireSize having made child i a SeanceHoursItem.
      final SeanceHoursItem listItem = (SeanceHoursItem) getChildAt(i);
      listItem.setRepertoireInfo(seancesFilter.getSpannable(repertoire), repertoire.getSeanceTypeInfo());
   }

   /**
    * Reuses existing rows, adds missing ones at the end and trims surplus ones from the end.
    */
   void allocateRepertoireSize(final int size) {
      final int currentChildCount = this.getChildCount();
      if (currentChildCount < size) {
         for (int i = currentChildCount; i < size; i++) {
            SeanceHoursItem v = SeanceHoursItem.inflateInstance(this);
            // Adding in layout skips per-child relayout, so a single invalidate and layout request
            // follow the loop.
            addViewInLayout(v, i, v.getLayoutParams());
         }
         invalidate();
         requestLayout();
      } else if (currentChildCount > size) {
         removeViewsInLayout(size, currentChildCount - size);
         invalidate();
         requestLayout();
      }
   }


   /**
    * It is used to get hours for seances with at the oncoming and past hours.
    * <p/>
    * Seances listing is given as a set of {@linkplain Repertoire} objects, each
    * object has it's own set of seance hours resolved as {@linkplain SimpleTime}.
    * </p><p/>
    * This object is not thread-safe.
    */
   static class PastAndOncomingShowtimes {
      static final String JOIN_DELIMITER = ", ";

      /**
       * These objects are reused on every call, which is why the class is not thread-safe.
       */
      final SimpleDate date = new SimpleDate();
      final SimpleTime time = new SimpleTime();
      final Calendar calendar = Calendar.getInstance();

      final TextAppearanceSpan pastSpan;
      final TextAppearanceSpan oncomingSpan;

      /**
       * Creates an object given the context plus style resources for past and oncoming seance hours.
       *
       * @param context          Current context, never null.
       * @param pastStyle        A resource for past seance hours.
       * @param oncomingStyle    A resource for oncoming seance hours.
       */
      public PastAndOncomingShowtimes(final Context context, final int pastStyle, final int oncomingStyle) {
         pastSpan = new TextAppearanceSpan(context, pastStyle);
         oncomingSpan = new TextAppearanceSpan(context, oncomingStyle);
      }

      /** Updates internal time values with latest time. */
      public void refreshTime() {
         calendar.setTimeInMillis(System.currentTimeMillis());
         date.readCalendar(calendar);
         time.readCalendar(calendar);
      }

      /** Gets formatted seance string for given repertoire object, uses {@linkplain #refreshTime()} for time calculation. */
      public Spannable getSpannable(final Repertoire repertoire) {
         Spannable result = null;
         // Null or empty showtimes yield null, which leaves the row's hours text empty.
         if (repertoire.showtimes != null && repertoire.showtimes.length > 0) {
            int lastPastIndex = -1;
            // Days before today mark every showtime past; later days keep lastPastIndex at -1, so
            // all are oncoming.
            if (repertoire.day < date.asInteger()) {  // previous day
               lastPastIndex = repertoire.showtimes.length - 1;
            } else if (repertoire.day == date.asInteger()) { // current day
               for (int i = 0, len = repertoire.showtimes.length; i < len; i++) {
                  // Assumes showtimes are sorted ascending; a showtime equal to the current time
                  // counts as oncoming.
                  if (repertoire.showtimes[i].asInteger() >= time.asInteger()) break;
                  lastPastIndex = i;
               }
            }
            result = createSpannable(repertoire.showtimes, lastPastIndex);
         }
         return result;
      }

      /**
       * For showtimes A, B, C with lastPast 0 this gives "A, " in the past style and "B, C" in the
       * oncoming style; -1 styles all as oncoming.
       */
      Spannable createSpannable(final SimpleTime[] seances, int lastPast) {
         final SpannableStringBuilder sb = new SpannableStringBuilder();

         int i = 0, limit = seances.length;
         for (; i <= lastPast; i++) {
            sb.append(seances[i].toString());
            // The delimiter after the last past showtime falls inside the past span; none is added
            // after the final showtime.
            if (i != limit-1) sb.append(JOIN_DELIMITER);
         }
         int oncomingStart = 0;
         // With no past showtimes no past span is set and the oncoming part starts at 0.
         if (sb.length() > 0) {
            sb.setSpan(pastSpan, 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            oncomingStart = sb.length();
         }
         for (; i < limit; i++) {
            sb.append(seances[i].toString());
            if (i < limit-1) sb.append(JOIN_DELIMITER);
         }
         if (sb.length() > oncomingStart) {
            sb.setSpan(oncomingSpan, oncomingStart, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
         }
         return sb;
      }

   }
}
