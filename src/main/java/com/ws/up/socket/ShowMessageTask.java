/*
 * A Runnable holding one message that shows it as a toast through
 * EditCountdownResultCallback.showMessage, which EditCountdownResultCallback.onError posts to the
 * main thread.
 */
package com.ws.up.socket;

/**
 * Show error message.
 */
final class ShowMessageTask implements Runnable {

    private final String message;

    private ShowMessageTask(String message) {
        this.message = message;
    }

    public static Runnable create(String message) {
        return new ShowMessageTask(message);
    }

    @Override
    public void run() {
        EditCountdownResultCallback.showMessage(message);
    }
}
