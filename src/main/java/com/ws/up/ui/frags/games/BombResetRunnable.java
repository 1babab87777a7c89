/*
 * Posted on handler3 160 ms after a hit, it passes a SpriteResetTask carrying the slot's earlier
 * image to the activity's UI thread and logs the reset.
 */
package com.ws.up.ui.frags.games;

import android.graphics.drawable.Drawable;
import android.util.Log;

class BombResetRunnable implements Runnable {
    final BombAnimatorListener owner;
    final Drawable previousDrawable;

    BombResetRunnable(BombAnimatorListener owner, Drawable previousDrawable) {
        this.owner = owner;
        this.previousDrawable = previousDrawable;
    }

    @Override
    public void run() {
        this.owner.owner.owner.getActivity().runOnUiThread(new SpriteResetTask(this));
        Log.i(PinchBombFragment.TAG, "Reset bomb!");
    }
}
