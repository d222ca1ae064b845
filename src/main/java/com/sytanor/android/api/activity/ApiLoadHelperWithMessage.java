/*
 * Runs a set of API calls behind a loading dialog with a configurable message, and offers a retry
 * dialog when calls fail. start stores the message before delegating to the base start;
 * onBeforeLoad flags each prepared call for the before-request callback, whose override here shows
 * the dialog. onAllReturned closes the dialog and, on failure, shows a retry prompt that reloads
 * through loadUpdateableData(false). Cancelling the dialog is routed to onCancelDialog.
 */
package com.sytanor.android.api.activity;

import android.content.DialogInterface;

import com.sytanor.android.Sytanor;
import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.common.RetryDialogListener;

public abstract class ApiLoadHelperWithMessage extends ApiLoadHelper {
    
    public static final int MSG_LOADING_DEFAULT = R.string.dialog_loading;
    
    private String message;

    protected final DialogInterface.OnClickListener retryLoadClickListener = new RetryDialogListener() {
        @Override
        protected void onRetryClick() {
            loadUpdateableData(false);
        }
    };
    
    private final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
        
        @Override
        public void onCancel(DialogInterface dialog) {
            onCancelDialog(dialog);
        }
    };
    
    public void start(ApiClientActivity activity, String message) {
        // The message is stored before the base start runs, so it is already set whenever the
        // dialog is shown.
        this.message = message;
        super.start(activity);
    }

    @Override
    public ApiMethodCall<?>[] onBeforeLoad() {
        ApiMethodCall<?>[] prepareMethods = prepareMethods();
        for (ApiMethodCall<?> apiMethodCall : prepareMethods) {
            // Each prepared call is flagged for the before-request callback; an empty array flags
            // nothing.
            apiMethodCall.setCallbackBeforeRequest(true);
        }
        return prepareMethods;
    }
    
    protected abstract ApiMethodCall<?>[] prepareMethods();
    
    @Override
    protected void onBeforeRequestExecute() {
        String message = Sytanor.getApp().getResources().getString(R.string.dialog_loading);
        
        // A null message keeps the default loading string.
        if(this.message != null) {
            message = this.message;
        }
        
        activity.showLoadingDialog(message, onCancelListener);
    }
    

    @Override
    public void onAllReturned(ApiMethodCall<?>[] success, ApiMethodCall<?>[] failure) {
        // The dialog is always cleared; the retry prompt appears only when failure is non-empty.
        activity.clearLoadingDialog();
        if (failure.length >0) {
            activity.showRetryLoadDialog(retryLoadClickListener, failure);
        }
   }
    
    /**
     * Empty hook that subclasses override to react when the loading dialog is cancelled.
     */
    protected void onCancelDialog(DialogInterface dialog) {
        
    };
}
