/*
 * Passes ResetRunnable to the fragment's activity to run on the UI thread, so nextQuestion touches
 * views only on that thread.
 */
package com.ws.up.ui.frags.games;

/** The UI handler */
class UiPoster implements Runnable {
    final BabyColorFragment owner;

    UiPoster(BabyColorFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.getActivity().runOnUiThread(new ResetRunnable(this));
    }
}
