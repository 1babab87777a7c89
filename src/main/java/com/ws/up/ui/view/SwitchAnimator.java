/*
 * Drives a switch widget to one of four visual target states by animating views held on a
 * SimpleSwitch, then notifies listeners. It reads and replaces the animator sets stored on that
 * switch (onAnimatorSet, offAnimatorSet, currentAnimatorSet), so each run cancels whatever an
 * earlier run left playing. Targets 0 and 2 set bgOnView to 0.3 alpha, move the dot right or left,
 * and keep a repeating animation on dotOnView. Targets 1 and 3 fade dotOnView out, rotate
 * dotOffView to 180 or 0 degrees, and set bgOnView alpha to 1 or 0. A SwitchCallbackAdapter
 * wrapping this runnable is posted last.
 */
package com.ws.up.ui.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;

import com.ws.up.ui.config.UiHelper;

class SwitchAnimator implements Runnable {

    final SimpleSwitch switchView;
    final boolean      animated;
    /**
     * Only 0 to 3 match a case; any other value still cancels the running animations and still
     * posts the callback.
     */
    final int          targetState;
    final int          index;

    SwitchAnimator(SimpleSwitch switchView, boolean animated, int targetState, int index) {
        this.switchView = switchView;
        this.animated = animated;
        this.targetState = targetState;
        this.index = index;
    }

    @Override
	public void run() {
        // The dot overhangs each edge of the background by a fifth of its own width; e.g. dot 50
        // px and background 200 px gives left -10 and right 160, so at the right the dot spans 160
        // to 210.
        float dotOnXLeft = (-switchView.dotView.getWidth() * 0.2f);
        float dotOnXRight = (switchView.bgOffView.getWidth() - switchView.dotView.getWidth() * 0.8f);

        // The repeating set is rebuilt when none exists, or when an animated run finds it at
        // duration 0 because an earlier non-animated run zeroed it. The old set is cancelled first
        // so two loops never drive dotOnView together.
        if (switchView.currentAnimatorSet == null || (animated && switchView.currentAnimatorSet.getDuration() == 0)) {
            if (switchView.currentAnimatorSet != null) {
                switchView.currentAnimatorSet.cancel();
            }
            switchView.currentAnimatorSet = UiHelper.ViewAnimator.play(switchView.dotOnView, new UiHelper.ViewAnimator.AnimatorConfig().setRepeatCount(-1)
                    .setDurationScale(1.382f));
        }

        // Cancelling before replacing stops old animators from fighting the new ones over the same
        // properties; the getAlpha, getX and getRotation start values below are then wherever the
        // cancel left them.
        switchView.onAnimatorSet.cancel();
        switchView.offAnimatorSet.cancel();
        switchView.currentAnimatorSet.cancel();

        switchView.onAnimatorSet = new AnimatorSet();
        switchView.offAnimatorSet = new AnimatorSet();
        // A zero duration makes each set jump straight to its end values.
        if (!animated) {
            switchView.onAnimatorSet.setDuration(0);
            switchView.offAnimatorSet.setDuration(0);
            switchView.currentAnimatorSet.setDuration(0);
        }

        switch (targetState) {
        case 0:
            switchView.onAnimatorSet.playTogether(
                    ObjectAnimator.ofFloat(switchView.bgOnView, "alpha", new float[] { switchView.bgOnView.getAlpha(), (float) .3f }),
                    ObjectAnimator.ofFloat(switchView.dotView, "x", new float[] { switchView.dotView.getX(), dotOnXRight }));
            switchView.onAnimatorSet.start();

            // The looping set is re-aimed at dotOnView and restarted from its beginning after the
            // cancel above.
            switchView.currentAnimatorSet.setTarget(switchView.dotOnView);
            switchView.currentAnimatorSet.start();
            break;
        case 1:
            switchView.onAnimatorSet.playTogether(
                    ObjectAnimator.ofFloat(switchView.bgOnView, "alpha", new float[] { switchView.bgOnView.getAlpha(), (float) 1.0f }),
                    ObjectAnimator.ofFloat(switchView.dotOnView, "alpha", new float[] { switchView.dotOnView.getAlpha(), (float) 0.0f }),
                    ObjectAnimator.ofFloat(switchView.dotOffView, "rotation", new float[] { switchView.dotOffView.getRotation(), 180.0f }),
                    ObjectAnimator.ofFloat(switchView.dotView, "x", new float[] { switchView.dotView.getX(), dotOnXRight }));
            
            switchView.onAnimatorSet.start();
            break;
        case 2:
            switchView.onAnimatorSet.playTogether(
                    ObjectAnimator.ofFloat(switchView.bgOnView, "alpha", new float[] { switchView.bgOnView.getAlpha(), (float) .3f }),
                    ObjectAnimator.ofFloat(switchView.dotView, "x", new float[] { switchView.dotView.getX(), dotOnXLeft })
            );
            switchView.onAnimatorSet.start();

            switchView.currentAnimatorSet.setTarget(switchView.dotOnView);
            switchView.currentAnimatorSet.start();

            break;
        case 3:
            switchView.onAnimatorSet.playTogether(
                    ObjectAnimator.ofFloat(switchView.bgOnView, "alpha", new float[] { switchView.bgOnView.getAlpha(), (float) 0.f }),
                    ObjectAnimator.ofFloat(switchView.dotOnView, "alpha", new float[] { switchView.dotOnView.getAlpha(), (float) 0.0f }),
                    ObjectAnimator.ofFloat(switchView.dotOffView, "rotation", new float[] { switchView.dotOffView.getRotation(), 0.0f }),
                    ObjectAnimator.ofFloat(switchView.dotView, "x", new float[] { switchView.dotView.getX(), dotOnXLeft }));
            switchView.onAnimatorSet.start();
            break;
        }

        // Posted only after every set is started; the adapter receives this runnable, so
        // targetState and index travel with it.
        switchView.statusListeners.post(new SwitchCallbackAdapter(this));
    }

}
