/*
 * Stateless runnable that shows the update-success toast when run. UpdateResultCallback.onSuccess
 * posts this same instance each time instead of allocating a new one.
 */
package com.ws.up.socket;

final class UpdateSuccessRunnable implements Runnable {

    private UpdateSuccessRunnable() {}

    public static Runnable getInstance() {
        return INSTANCE;
    }

    /**
     * Built once, when the class is loaded.
     */
    private final static UpdateSuccessRunnable INSTANCE = new UpdateSuccessRunnable();

    @Override public void run() {
        UpdateResultCallback.showUpdateSuccess();
    }
}
