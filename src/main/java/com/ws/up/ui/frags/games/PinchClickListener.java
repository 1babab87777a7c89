/*
 * Click handler for the pinch game's close button, made through create; a click finishes the
 * fragment's activity.
 */
package com.ws.up.ui.frags.games;

import android.view.View;

final class PinchClickListener implements View.OnClickListener {
    /** The captured fragment */
    private final PinchBombFragment owner;

    /** Hidden constructor */
    private PinchClickListener(PinchBombFragment owner) {
        this.owner = owner;
    }

    /** Create the listener instance */
    public static View.OnClickListener create(PinchBombFragment owner) {
        return new PinchClickListener(owner);
    }

    @Override
    public void onClick(View v) {
        this.owner.finishActivity(v);
    }
}
