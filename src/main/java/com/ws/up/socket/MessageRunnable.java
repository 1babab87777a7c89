/*
 * Holds one text; when run, it shows that text as a short toast through
 * UpdateResultCallback.showMessage. UpdateResultCallback.onError posts one for each error.
 */
package com.ws.up.socket;

final class MessageRunnable implements Runnable {

    private MessageRunnable(String text) {
        mText = text;
    }

    public static Runnable create(String text) {
        return new MessageRunnable(text);
    }

    @Override public void run() {
        UpdateResultCallback.showMessage(mText);
    }

    private final String mText;
}
