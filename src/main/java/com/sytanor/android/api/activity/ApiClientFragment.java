/*
 * Fragment counterpart of ApiClientActivity: it keeps its own lazily created ORMLite task manager,
 * disposed with its view, and forwards connection, retry dialog, loading dialog and toast calls to
 * the host activity. The host must be an ApiClientActivity, or the cast in getApiClientActivity
 * throws ClassCastException.
 */
package com.sytanor.android.api.activity;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.connection.ApiServiceConnection;
import com.sytanor.android.data.async.FwOrmLiteAsyncQueryManager;

public class ApiClientFragment extends Fragment {

    protected volatile FwOrmLiteAsyncQueryManager ormliteTaskManager;

    @Override
    public synchronized void onDestroyView() {
        if (ormliteTaskManager != null) {
            ormliteTaskManager.clearAll();
            ormliteTaskManager.dispose();
            ormliteTaskManager = null;
        }
        super.onDestroyView();
    }
    public synchronized FwOrmLiteAsyncQueryManager getOrCreateOrmliteTaskManager() {
        if (ormliteTaskManager == null) {
            ormliteTaskManager = new FwOrmLiteAsyncQueryManager();
        }
        return ormliteTaskManager;
    }

    /**
     * Cancels the tasks but keeps the manager for later use.
     */
    public synchronized void cancelOrmliteTasks() {
        if (ormliteTaskManager != null) {
            ormliteTaskManager.cancelAllTasks();
        }
    }
    protected ApiClientActivity getApiClientActivity() {
        return ((ApiClientActivity) getActivity());
    }
    /**
     * The connection belongs to the activity and is destroyed in the activity's onStop.
     */
    protected ApiServiceConnection getApiServiceConnection() {
        return getApiClientActivity().getApiServiceConnection();
    }

    protected void showRetryLoadDialog(final String message, DialogInterface.OnClickListener onClick, ApiMethodCall<?>... failureMethods) {
        getApiClientActivity().showRetryLoadDialog(message, onClick, failureMethods);
    }
    protected void showRetryLoadDialog(DialogInterface.OnClickListener onClick, ApiMethodCall<?>... failureMethods) {
        getApiClientActivity().showRetryLoadDialog(onClick, failureMethods);
    }
    protected void clearActivityLoadingDialog() {
        getApiClientActivity().clearLoadingDialog();
    }
    protected void showActivityLoadingDialog(String message) {
        getApiClientActivity().showLoadingDialog(message);
    }
    protected void showActivityLoadingDialog(String message, DialogInterface.OnCancelListener onCancel) {
        getApiClientActivity().showLoadingDialog(message, onCancel);
    }
    protected void showSuccesToast(int resId, Object... formatArgs) {
        getApiClientActivity().showSuccesToast(resId, formatArgs);
    }
}
