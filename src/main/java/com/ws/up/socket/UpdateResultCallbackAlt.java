/*
 * Receives an operation's outcome and hands the work to the main-thread handler instead of acting
 * on the calling thread. On success it posts the runnable from ZTaskRunnable.getInstance(). On
 * error it posts a StringTaskRunnable built from the error text.
 */
package com.ws.up.socket;

import com.ws.commons.util.MainThread;
import com.ws.sdk.api.OperationCallback;
import com.ws.up.ui.config.UiHelper;
import com.ws.up.R;

class UpdateResultCallbackAlt implements OperationCallback {

    UpdateResultCallbackAlt(EditAlarmActivity activity) {
        mActivity = activity;
    }

    /**
     * Shows a fixed success string as a short toast.
     */
    static void showUpdateSuccess() {
        UiHelper.showToast(R.string.alert_update_success, false);
    }

    /**
     * Shows the given text as a short toast.
     */
    static void showMessage(String message) {
        UiHelper.showToast(message, false);
    }

    // Results are shown through the main thread handler.
    @Override public void onSuccess() {
        MainThread.getHandler().post(ZTaskRunnable.getInstance());
    }

    @Override public void onError(String content) {
        MainThread.getHandler().post(StringTaskRunnable.create(content));
    }

    final EditAlarmActivity mActivity;
}
