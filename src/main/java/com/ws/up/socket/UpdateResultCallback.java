/*
 * Turns an operation's outcome into a toast. Neither callback shows anything itself: each posts a
 * runnable to the main-thread handler, so the toast runs on the main thread whatever thread
 * delivers the result. That runnable then calls back into the static show methods here.
 */
package com.ws.up.socket;

import com.ws.commons.util.MainThread;
import com.ws.sdk.api.OperationCallback;
import com.ws.up.R;
import com.ws.up.ui.config.UiHelper;

class UpdateResultCallback implements OperationCallback {

    UpdateResultCallback(EditAlarmActivity activity) {
        mActivity = activity;
    }

    /**
     * Shows a fixed success string as a short toast; UpdateSuccessRunnable calls this.
     */
    static void showUpdateSuccess() {
        UiHelper.showToast(R.string.alert_update_success, false);
    }

    static void showMessage(String message) {
        UiHelper.showToast(message, false);
    }

    // Results are shown through the main thread handler.
    @Override public void onSuccess() {
        MainThread.getHandler().post(UpdateSuccessRunnable.getInstance());
    }

    @Override public void onError(String content) {
        // Posts a new MessageRunnable for each error, carrying the error text.
        MainThread.getHandler().post(MessageRunnable.create(content));
    }

    final EditAlarmActivity mActivity;
}
