/*
 * A stateless, shared Runnable that shows the update-success toast through
 * EditCountdownResultCallback.showUpdateSuccess; EditCountdownResultCallback.onSuccess posts it to
 * the main thread.
 */
package com.ws.up.socket;

/**
 * Show update success message.
 */
final class ShowUpdateSuccessTask implements Runnable {

    private static final ShowUpdateSuccessTask INSTANCE = new ShowUpdateSuccessTask();

    private ShowUpdateSuccessTask() {
    }

    public static Runnable getInstance() {
        return INSTANCE;
    }

    @Override
    public void run() {
        EditCountdownResultCallback.showUpdateSuccess();
    }
}
