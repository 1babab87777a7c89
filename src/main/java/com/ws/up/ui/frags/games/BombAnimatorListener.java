/*
 * Handles the end of a slot's fling animation, using the hit flag that BarrelTouchListener set on
 * release. On a hit it counts the score and calls startGame. It also sends a pinch message through
 * GameClient, plays a monkey sound, and swaps in the burst and hit-monkey images. It then
 * schedules the image reset for 160 ms later and posts a ColorSendTask to the task pool. On a
 * miss, or if the animation is cancelled, the slot goes back to barrelOrigin.
 */
package com.ws.up.ui.frags.games;

import android.animation.Animator;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.ws.up.R;
import com.ws.up.frame.devices.game.GameClient;
import com.ws.up.ui.config.UiHelper;
import com.ws.utils.ByteUtil;
import com.ws.utils.TaskPool;

class BombAnimatorListener implements Animator.AnimatorListener {
    final BarrelTouchListener owner;
    /**
     * A shared flag object rather than a copied boolean, so the value written on release after
     * this listener is built is still seen here.
     */
    final ByteUtil.HitFlag hit;
    final View target;

    BombAnimatorListener(BarrelTouchListener owner, ByteUtil.HitFlag hit, View target) {
        this.owner = owner;
        this.hit = hit;
        this.target = target;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        this.owner.owner.dengGroundLayouts[this.owner.slotIndex].setX(this.owner.owner.barrelOrigin.x);
        this.owner.owner.dengGroundLayouts[this.owner.slotIndex].setY(this.owner.owner.barrelOrigin.y);
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        this.owner.owner.dengWeibaImages[this.owner.slotIndex].setVisibility(View.INVISIBLE);
        if (hit.hit) { // bomb deng
            this.owner.owner.hitCount++;
            this.owner.owner.startGame();
            GameClient.instance.sendPinch((byte) 0xA, (byte) 0x65);
            // Math.random() exceeds 0.1 about 90% of the time, so monkey_0 is the usual sound.
            UiHelper.playSound(Math.random() > 0.1 ? R.raw.monkey_0 : R.raw.monkey_1);

            // Kept so BombResetRunnable can restore the slot's image after the burst.
            Drawable previousDrawable = ((ImageView) this.target).getDrawable();
            ((ImageView) this.target).setImageResource(R.drawable.pinch_bomb_burst);
            AnimationDrawable bombAnim = (AnimationDrawable) ((ImageView) this.target).getBackground();
            // A view with no background drawable simply skips the burst animation.
            if (null != bombAnim) bombAnim.start();
            this.owner.owner.monkeyView.setImageResource(R.drawable.monkey_hitted);
            BombResetRunnable resetTask = new BombResetRunnable(this, previousDrawable);
            this.owner.owner.handler3.postDelayed(resetTask, 160);
            ColorSendTask myTask = new ColorSendTask(this);
            TaskPool.getQueue().post(myTask);
        } else {
            this.owner.owner.dengGroundLayouts[this.owner.slotIndex].setX(this.owner.owner.barrelOrigin.x);
            this.owner.owner.dengGroundLayouts[this.owner.slotIndex].setY(this.owner.owner.barrelOrigin.y);
        }
        // Re-adding at index 0 makes the slot its parent's first child, so it is drawn beneath the
        // other children.
        this.owner.owner.dengGround.removeView(this.owner.owner.dengGroundLayouts[this.owner.slotIndex]);
        this.owner.owner.dengGround.addView(this.owner.owner.dengGroundLayouts[this.owner.slotIndex], 0);
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
