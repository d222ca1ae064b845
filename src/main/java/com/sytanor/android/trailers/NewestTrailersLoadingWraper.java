/*
 * Paged trailer loader that fills a list adapter from the GetTrailers API call. Each doLoadMore
 * asks for the next PAGE_SIZE trailers after those already loaded, appends them to the adapter and
 * reports success. fullyLoaded is set once a page returns fewer than PAGE_SIZE items and reset on
 * every fresh startLoad.
 */
package com.sytanor.android.trailers;

import android.view.View;
import android.view.ViewGroup;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.api.methods.get.GetTrailers;
import com.sytanor.android.common.adapter.ApiLoadingListWrapper;
import com.sytanor.android.common.adapter.BaseListAdapter;
import com.sytanor.android.common.adapter.LoadingControl;
import com.sytanor.android.data.db.Trailer;

import java.util.List;

class NewestTrailersLoadingWraper extends ApiLoadingListWrapper<BaseListAdapter<Trailer>> {

    static final int PAGE_SIZE = 20;
    private boolean fullyLoaded = false;

    public NewestTrailersLoadingWraper(ApiClientActivity activity) {
        super(activity);

        this.loadingControl = new LoadingControl.Impl();
        // Rows are reused from convertView by casting, so every row this adapter makes must be a
        // TrailerListItem.
        this.dataAdapter = new BaseListAdapter<Trailer>() {

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TrailerListItem view;

                if (convertView != null) {
                    view = (TrailerListItem) convertView;
                }
                else {
                    view = TrailerListItem.inflateInstance(parent);
                }

                Trailer item = getItem(position);

                view.setData(item);

                return view;
            }
        };
    }

    @Override
    public void startLoad() {
        // The flag is cleared before the superclass starts loading, so a reload can page again.
        fullyLoaded = false;
        super.startLoad();
    }
    
    @Override
    public boolean isFullyLoaded() {
        return fullyLoaded;
    }

    @Override
    protected void resetAdapter() {
        // Data is swapped out only when the adapter holds items.
        if (getAdapter().getCount() > 0) {
            ((BaseListAdapter<?>) getAdapter()).swapData(null);
        }
    }

    @Override
    protected void doLoadMore(int loadedCount) {
        // Without an activity or API connection no request is sent and onLoadSuccess is not
        // called.
        if (activity != null && activity.getApiServiceConnection() != null) {
            // The offset is the count already loaded: after 40 trailers the call asks for the next
            // 20.
            GetTrailers method = new GetTrailers(loadedCount, PAGE_SIZE);

            method.addCallbackBeforeExecute(new ApiMethodCallback(activity) {

                @SuppressWarnings("unchecked")
                @Override
                public void onMethodReturn(ApiMethodCall<?> apiMethod) {
                    List<Trailer> trailers = (List<Trailer>) ((GetTrailers) apiMethod).getCachedResult();
                    
                    int trailerCount = trailers == null ? 0 : trailers.size();
                    // A short page ends paging: 13 items marks the list complete, while exactly 20
                    // allows another request, which may return 0 and set the flag then; a null
                    // result counts as 0.
                    if (trailerCount < PAGE_SIZE) {
                        fullyLoaded = true;
                    }
                    
                    if (trailerCount > 0) {
                        ((BaseListAdapter<Trailer>) getAdapter()).addData(trailers);
                    }
                    
                    // Success is reported even for an empty page, so the loading state always ends
                    // once a response arrives.
                    onLoadSuccess();
                }
            });

            activity.getApiServiceConnection().sendMethodsGet(method);
        }
    }
}
