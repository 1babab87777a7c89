/*
 * A stateless, shared Runnable that shows the update-success toast through
 * SocketResultCallback.showUpdateSuccess; SocketResultCallback.onSuccess posts it to the main
 * thread.
 */
package com.ws.up.socket;

/**
 * Show update success message.
 */
final class ShowSocketUpdateSuccessTask implements Runnable {

    private static final ShowSocketUpdateSuccessTask INSTANCE = new ShowSocketUpdateSuccessTask();

    private ShowSocketUpdateSuccessTask() {
    }

    public static Runnable getInstance() {
        return INSTANCE;
    }

    @Override
    public void run() {
        SocketResultCallback.showUpdateSuccess();
    }
}
