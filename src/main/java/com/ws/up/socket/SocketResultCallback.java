package com.ws.up.socket;

import com.ws.commons.util.MainThread;
import com.ws.sdk.api.OperationCallback;
import com.ws.up.R;
import com.ws.up.ui.config.UiHelper;

/**
 * Entity for this activity's OperationCallback.
 */
class SocketResultCallback implements OperationCallback {

    final EditCountdownActivity activity;

    /**
     * Constructor.
     *
     * @param activity the parent activity.
     */
    SocketResultCallback(EditCountdownActivity activity) {
        this.activity = activity;
    }

    /**
     * Shows the update success alert.
     */
    static void showUpdateSuccess() {
        UiHelper.showToast(R.string.alert_update_success, false);
    }

    /**
     * Shows a message.
     *
     * @param message the message string.
     */
    static void showMessage(String message) {
        UiHelper.showToast(message, false);
    }

    /**
     * Show update success message.
     */
    @Override
    public void onSuccess() {
        // Posted to the main-thread handler, so the toast is shown from the main thread whichever
        // thread calls back.
        MainThread.getHandler().post(ShowSocketUpdateSuccessTask.getInstance());
    }

    /**
     * Show error message.
     *
     * @param message the error message string.
     */
    @Override
    public void onError(String message) {
        // Each error gets a new task that captures its message; the success task is shared because
        // it has no state.
        MainThread.getHandler().post(ShowSocketMessageTask.create(message));
    }
}
