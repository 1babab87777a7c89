/*
 * Handles a tap on one of BabyColorFragment's answer choices: plays the default click animation,
 * then passes its fixed index to checkAnswer.
 */
package com.ws.up.ui.frags.games;

import android.view.View;

import com.ws.up.ui.config.UiHelper;

class HeartClickListener implements View.OnClickListener {
    final BabyColorFragment owner;
    final int index;

    HeartClickListener(BabyColorFragment owner, int index) {
        this.owner = owner;
        this.index = index;
    }
    @Override
    public void onClick(View v) {
        UiHelper.ViewAnimator.playDefault(v).start();
        this.owner.checkAnswer(this.index);
    }
}
