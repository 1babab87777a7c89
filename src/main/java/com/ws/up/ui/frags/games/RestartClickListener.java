package com.ws.up.ui.frags.games;

import android.view.View;

import com.ws.up.ui.config.UiHelper;

/** Plays the click animation and moves on to the next question */
class RestartClickListener implements View.OnClickListener {
    final BabyColorFragment owner;

    RestartClickListener(BabyColorFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        UiHelper.ViewAnimator.playDefault(v).start();
        this.owner.nextQuestion();
    }
}
