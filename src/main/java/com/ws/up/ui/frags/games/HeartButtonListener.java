/*
 * Handles the START button: it plays the default click animation, then starts detection, or shows
 * the detecting toast if a run is already going.
 */
package com.ws.up.ui.frags.games;

import android.view.View;

import com.ws.up.R;
import com.ws.up.ui.config.UiHelper;

/** The START button listener */
class HeartButtonListener implements View.OnClickListener {
    final HeartFragment owner;

    HeartButtonListener(HeartFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        UiHelper.ViewAnimator.playDefault(v).start();
        if (!this.owner.detecting) this.owner.startDetecting();
        else UiHelper.showToast(R.string.detecting, true);
    }
}
