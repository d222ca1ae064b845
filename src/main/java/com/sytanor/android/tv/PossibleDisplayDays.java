/*
 * Holds a fixed-length run of consecutive calendar days and answers position questions about them:
 * first, last, neighbour and index lookups, plus integer forms for iteration. The array is sized
 * by the constructor and filled by initDays or replaced by setDays; the lookups dereference its
 * entries, so they expect it to be filled first.
 */
package com.sytanor.android.tv;

import com.sytanor.android.data.SimpleDate;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class PossibleDisplayDays implements Iterable<Integer> {
    SimpleDate[]              days;

    public PossibleDisplayDays(final int count) {
        this.days = new SimpleDate[count];
    }

    /**
     * Starts the run at today shifted by correction days, so -1 makes the first entry yesterday.
     */
    public void initDays(final int correction) {
        final Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, correction);
        initDays(c);
    }

    /**
     * Advances the passed Calendar as it goes, leaving it one day past the last stored date. For
     * three days starting on the 30th of a 31-day month, the entries are the 30th, the 31st and
     * the 1st.
     */
    public void initDays(final Calendar start) {
        for (int i = 0; i < this.days.length; i++) {
            this.days[i] = SimpleDate.fromCalendar(start);
            start.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    public int length() {
        return this.days.length;
    }

    public int[] asArray() {
        final int[] result = new int[this.days.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = this.days[i].asInteger();
        }
        return result;
    }

    public SimpleDate dayAt(final int i) {
        return this.days[i];
    }

    public boolean isFirst(final SimpleDate day) {
        return this.days[0].equals(day);
    }

    public boolean isLast(final SimpleDate day) {
        return this.days[this.days.length - 1].equals(day);
    }

    /**
     * Returns null when day is absent or is already the last entry; the loop stops one short of
     * the end so i + 1 stays in range.
     */
    public SimpleDate next(final SimpleDate day) {
        for (int i = 0; i < this.days.length - 1; i++) {
            if (SimpleDate.equals(this.days[i], day)) {
                return this.days[i + 1];
            }
        }
        return null;
    }

    /**
     * Mirror of next: the loop starts at 1 so i - 1 stays in range, and the first entry or an
     * absent day gives null.
     */
    public SimpleDate previous(final SimpleDate day) {
        for (int i = 1; i < this.days.length; i++) {
            if (SimpleDate.equals(this.days[i], day)) {
                return this.days[i - 1];
            }
        }
        return null;
    }

    public void setDays(final SimpleDate[] days) {
        this.days = days;
    }

    public List<SimpleDate> asList() {
        return Arrays.asList(this.days);
    }

    public int indexOf(final SimpleDate day) {
        for (int i = 0; i < this.days.length; i++) {
            if (this.days[i].equals(day)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Iterator<Integer> iterator() {
        // The index starts at -1 and is pre-incremented in next, so the first call yields entry 0,
        // and hasNext turns false once index reaches the last slot.
        return new Iterator<Integer>() {
            private int index = -1;
            @Override
            public boolean hasNext() {
                return index < days.length - 1;
            }

            @Override
            public Integer next() {
                return days[++index].asInteger();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Remove is not supported");
            }
        };
    }
}
