/*
 * Puts a game element back to its resting look and place. The monkey image returns to its normal
 * drawable, and the touched image gets back the drawable saved in the owning BombResetRunnable.
 * The layout at the element's slot moves back to the fragment's barrelOrigin.
 */
package com.ws.up.ui.frags.games;

import android.widget.ImageView;

import com.ws.up.R;

class SpriteResetTask implements Runnable {
    final BombResetRunnable owner;

    SpriteResetTask(BombResetRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.owner.owner.owner.monkeyView.setImageResource(R.drawable.monkey_normal);
        ((ImageView) owner.owner.target).setImageDrawable(owner.previousDrawable);
        // X and Y both come from the same origin point, and the slot index must be within
        // dengGroundLayouts.
        owner.owner.owner.owner.dengGroundLayouts[owner.owner.owner.slotIndex].setX(owner.owner.owner.owner.barrelOrigin.x);
        owner.owner.owner.owner.dengGroundLayouts[owner.owner.owner.slotIndex].setY(owner.owner.owner.owner.barrelOrigin.y);
    }
}
