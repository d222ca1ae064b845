/*
 * Pages one category's videos from the API into a list adapter, PAGE_SIZE rows per request.
 * startLoad(String) stores the category and clears fullyLoaded, then hands off to the base class,
 * which calls doLoadMore with an offset. Each response appends its rows and calls onLoadSuccess.
 */
package com.sytanor.android.trailers;

import android.view.View;
import android.view.ViewGroup;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.api.methods.get.GetSytanorProductions;
import com.sytanor.android.common.adapter.ApiLoadingListWrapper;
import com.sytanor.android.common.adapter.BaseListAdapter;
import com.sytanor.android.common.adapter.LoadingControl;
import com.sytanor.android.data.db.FwVideo;

import java.util.List;

class VideoFwProductionsLoadingWrapper extends ApiLoadingListWrapper<BaseListAdapter<FwVideo>> {

    static final int PAGE_SIZE = 20;

    /**
     * Reports true until startLoad(String) supplies a category.
     */
    private boolean fullyLoaded = true;

    String categoryId;

    public VideoFwProductionsLoadingWrapper(ApiClientActivity activity) {
        super(activity);

        this.loadingControl = new LoadingControl.Impl();
        this.dataAdapter = new BaseListAdapter<FwVideo>() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View itemView;
                if (convertView == null) {
                    itemView = FwVideoListItem.inflateInstance(parent);
                } else {
                    // Recycled views are reused; the cast assumes this adapter only ever receives
                    // its own FwVideoListItem rows.
                    itemView = (FwVideoListItem) convertView;
                }
                FwVideoListItem item = (FwVideoListItem) itemView;
                item.setData(getItem(position));
                return itemView;
            }

            @Override
            public long getItemId(int position) {
                // The id is just the position, so it does not follow an item when the data is
                // swapped.
                return position;
            }
        };
    }

    public void startLoad(String categoryId) {
        this.categoryId = categoryId;
        fullyLoaded = false;
        this.startLoad();
    }

    @Override
    public boolean isFullyLoaded() {
        return fullyLoaded;
    }

    @Override
    protected void resetAdapter() {
        // Passing null to swapData empties the adapter, which is needed only when it holds rows.
        if (getAdapter().getCount() > 0) {
            ((BaseListAdapter<FwVideo>) getAdapter()).swapData(null);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void doLoadMore(int from) {
        // With no activity or service connection, no request is sent and onLoadSuccess is not
        // called.
        if (activity != null && activity.getApiServiceConnection() != null) {
            GetSytanorProductions getSytanorProductions =  new GetSytanorProductions(from, PAGE_SIZE, categoryId);
            getSytanorProductions.addCallbackBeforeExecute(new ApiMethodCallback(activity) {
                @Override
                public void onMethodReturn(ApiMethodCall<?> method) {
                    GetSytanorProductions get = (GetSytanorProductions) method;
                    List<FwVideo> result = (List<FwVideo>) get.getCachedResult();
                    int loadedCount = result == null ? 0 : result.size();
                    // A short page marks the end. Example: 20 rows leave paging open, while 7 rows
                    // or a null result stop it. A final page of exactly 20 takes one more request,
                    // which returns 0 rows.
                    if (loadedCount < PAGE_SIZE) {
                        fullyLoaded = true;
                    }
                    if (loadedCount > 0) {
                        getAdapter().addData(result);
                    }
                    onLoadSuccess();
                }
            });
			activity.getApiServiceConnection().sendMethodsGet(getSytanorProductions);
        }
    }
}
