/*
 * Runs on the UI thread through UiPoster and moves BabyColorFragment on to its next question.
 */
package com.ws.up.ui.frags.games;

/** The restarter */
class ResetRunnable implements Runnable {
    final UiPoster parent;

    ResetRunnable(UiPoster parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        this.parent.owner.nextQuestion();
    }
}
