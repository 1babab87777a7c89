/*
 * A Runnable holding one message that shows it as a toast through
 * SocketResultCallback.showMessage, which SocketResultCallback.onError posts to the main-thread
 * handler.
 */
package com.ws.up.socket;

/**
 * Show error message.
 */
final class ShowSocketMessageTask implements Runnable {

    private final String message;

    private ShowSocketMessageTask(String message) {
        this.message = message;
    }

    public static Runnable create(String message) {
        return new ShowSocketMessageTask(message);
    }

    @Override
    public void run() {
        SocketResultCallback.showMessage(message);
    }
}
