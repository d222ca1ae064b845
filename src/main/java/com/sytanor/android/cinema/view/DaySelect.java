/*
 * A text view that shows the chosen day from a list of available days and opens a single-choice
 * dialog to change it. setAvailableDays replaces the list and resets the selection. selectIndex is
 * where the selection changes: it updates the label, drops the cached dialog and optionally calls
 * OnSelectDayListener. The dialog is built on click with labels from getDayLabel, cached until the
 * selection or list changes, and dismissed when the view leaves its window.
 */
package com.sytanor.android.cinema.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.common.TimeDistance;
import com.sytanor.android.data.SimpleDate;
import com.sytanor.android.util.ViewUtils;

import java.util.Calendar;

public class DaySelect extends TextView {

    public static DaySelect inflateInstance(ViewGroup root) {
        return (DaySelect) LayoutInflater.from(root.getContext()).inflate(R.layout.day_select, root, false);
    }

    public static interface OnSelectDayListener {
        void onSelectDay(SimpleDate day);
    }

    private OnSelectDayListener callback;
    private SimpleDate[] days;
    private int selectedIndex = -1;
    private Dialog selectDayDialog;
    /**
     * Shared by every instance and configured once in the static block; passed to
     * TimeDistance.getMessage when labelling today's date.
     */
    private final static TimeDistance.Options timeOptions = new TimeDistance.Options();

    static {
        timeOptions.relativeDaysRange = 2;
        timeOptions.precision = 2;
    }

    public DaySelect(Context context) {
        super(context);
        init();
    }

    public DaySelect(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DaySelect(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onDetachedFromWindow() {
        clearDialog();
        super.onDetachedFromWindow();
    }

    public void setOnSelectDayCallback(OnSelectDayListener callback) {
        this.callback = callback;
    }

    public void setAvailableDays(SimpleDate[] days) {
        this.days = days;
        selectIndex(-1, false);
        // selectIndex(-1) changes nothing when no day was selected, so the dialog reset and label
        // update are repeated here to reflect the new list in every case.
        clearDialog();
        updateText(null);
    }

    /**
     * Returns false when the day is not in the list, leaving the current selection as is; null
     * clears the selection.
     */
    public boolean selectDay(SimpleDate day, boolean fireEvents) {
        if (day == null) {
            return selectIndex(-1, fireEvents);
        }
        final int i = getIndexOf(day);
        return i == -1 ? false : selectIndex(getIndexOf(day), fireEvents);
    }

    public boolean selectIndex(int index, boolean fireEvents) {
        // Out-of-range indexes collapse to -1 (no selection): with three days, 5 and -2 both
        // become -1.
        if (index < -1 || index >= getLength()) {
            index = -1;
        }
        boolean changed;
        if (selectedIndex != index) {
            selectedIndex = index;
            // The cached dialog was built with the old checked item, so it is discarded and
            // rebuilt on the next open.
            clearDialog();
            SimpleDate selectedDay = getSelectedDay();
            updateText(selectedDay);
            if (fireEvents && callback != null) {
                callback.onSelectDay(selectedDay);
            }
            changed = true;
        } else {
            changed = false;
        }
        return changed;
    }

    public SimpleDate getSelectedDay() {
        return getDayAt(selectedIndex);
    }

    public SimpleDate getDayAt(int i) {
        // The index guard makes -1, out-of-range indexes and a null list all yield null.
        return i > -1 && i < getLength() ? days[i] : null;
    }

    public int getLength() {
        return days == null ? 0 : days.length;
    }

    public int getIndexOf(SimpleDate date) {
        if (date != null && days != null) {
            for (int i = 0; i < days.length; ++i)
                if (date.equals(days[i]))
                    return i;
        }
        return -1;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    void init() {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSelectDayDialog();
            }
        });
    }

    void updateText(SimpleDate selectedDay) {
        // With no selection the label prompts to pick a day if any exist; otherwise it reports
        // that no repertoire is available.
        if (selectedDay == null) {
            if (getLength() > 0) {
                setText(R.string.cinema_select_day);
            } else {
                setText(R.string.cinema_no_repertoire);
            }
        } else {
            setText(getDayLabel(selectedDay));
        }
    }

    void openSelectDayDialog() {
        if (days == null || days.length <= 0)
            return;
        if (selectDayDialog == null) {
            final CharSequence[] dayLabels = new CharSequence[days.length];
            // One Calendar and one "now" instant serve all labels of a dialog, so every label is
            // computed against the same moment.
            final Calendar c = Calendar.getInstance();
            long nowMillis = c.getTimeInMillis();
            for (int i = 0; i < dayLabels.length; ++i) {
                dayLabels[i] = getDayLabel(days[i], nowMillis, c);
            }
            ArrayAdapter<CharSequence> daysAdapter = new ArrayAdapter<CharSequence>(getContext(), R.layout.simple_list_item_single_choice, dayLabels);
            selectDayDialog = new AlertDialog.Builder(getContext()).setSingleChoiceItems(daysAdapter, getSelectedIndex(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Dismisses and forgets the dialog before changing the selection; if the
                    // tapped day is already selected, selectIndex fires no event.
                    clearDialog();
                    selectIndex(which, true);
                }
            }).setCancelable(true).create();
        }
        selectDayDialog.show();
    }

    void clearDialog() {
        if (selectDayDialog != null) {
            selectDayDialog.dismiss();
            selectDayDialog = null;
        }
    }

    static CharSequence getDayLabel(SimpleDate date) {
        Calendar c = Calendar.getInstance();
        return getDayLabel(date, c.getTimeInMillis(), c);
    }

    static CharSequence getDayLabel(SimpleDate date, long nowMillis, Calendar c) {
        Calendar calendar = date.toCalendar(c);
        CharSequence label;
        // When the date's day of month equals today's, the label is TimeDistance's relative
        // wording followed by ", d MMMM". Otherwise it is the weekday, day and month, capitalized.
        if (date.day == Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) {
            label = ViewUtils.capitalize(TimeDistance.getMessage(nowMillis, calendar.getTimeInMillis(), timeOptions)) + DateFormat.format(", d MMMM", calendar).toString();
        } else {
            label = ViewUtils.capitalize(DateFormat.format("EEEE, d MMMM", calendar));
        }
        return label;
    }
}
