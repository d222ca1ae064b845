/*
 * Base for seance list adapters, holding the save helper that records schedule notifications and
 * the set of seance ids the user has scheduled. Subclasses ask isScheduleEnabled and
 * isSeanceScheduled for each row. They keep the id set in step through setSeanceIds, addSeanceId
 * and removeSeanceId.
 */
package com.sytanor.android.tv.adapter;

import com.sytanor.android.common.adapter.EntityListAdapter;
import com.sytanor.android.data.db.TvSeanceInfo;
import com.sytanor.android.tv.notifications.TvNotificationSaveHelper;

import java.util.HashSet;
import java.util.List;

public abstract class TvSeanceBaseAdapter<T extends TvSeanceInfo> extends EntityListAdapter<T> {
    private TvNotificationSaveHelper saveHelper;
    private HashSet<Long> userSeanceIds;

    public TvSeanceBaseAdapter(TvNotificationSaveHelper saveHelper) {
        this(saveHelper, null);
    }

    public TvSeanceBaseAdapter(TvNotificationSaveHelper saveHelper, List<T> list) {
        super(list);
        this.saveHelper = saveHelper;
    }

    protected boolean isSeanceScheduled(long tvSeanceId, long timestamp) {
        // Requires an enabled schedule first, so a past seance reads unscheduled even when its id
        // is in the set.
        return isScheduleEnabled(tvSeanceId, timestamp) && userSeanceIds.contains(tvSeanceId);
    }

    /**
     * True only for a seance starting after now, and only once an id set exists. The seance id
     * itself is not consulted.
     */
    protected boolean isScheduleEnabled(long tvSeanceId, long timestamp) {
        return userSeanceIds != null
                && timestamp > System.currentTimeMillis();
    }

    public void setSeanceIds(HashSet<Long> userSeanceIds) {
        this.userSeanceIds = userSeanceIds;
    }

    protected TvNotificationSaveHelper getSaveHelper() {
        return saveHelper;
    }

    /**
     * With changeData false the set changes but views refresh only when something else notifies.
     */
    public void addSeanceId(Long id, boolean changeData) {
        userSeanceIds.add(id);
        if (changeData) {
            notifyDataSetChanged();
        }
    }

    public void removeSeanceId(long id, boolean changeData) {
        userSeanceIds.remove(id);
        if (changeData) {
            notifyDataSetChanged();
        }
    }
}
