/*
 * Applies the picker's stored angel to the UI. It animates the inner circle's rotation from its
 * current value to angel, recolors the center dot, and posts the resulting color to listeners
 * through AngleColorCallback.
 */
package com.ws.up.ui.view;

import android.animation.ObjectAnimator;

import com.ws.utils.Util;

class AngleUpdateRunnable implements Runnable {
    final SimpleColorPicker picker;

    AngleUpdateRunnable(SimpleColorPicker picker) {
        this.picker = picker;
    }

    @Override
    public void run() {
        ObjectAnimator rotationAnim =
                ObjectAnimator.ofFloat(picker.insideCircle, "rotation",
                                       picker.insideCircle.getRotation(),
                                       (float) picker.angel);
        rotationAnim.start();
        // Hue is passed as a fraction of a turn, e.g. angel 90 gives 0.25.
        Util.UIColor color = new Util.UIColor(picker.angel / 360, picker.radio,
                                              picker.linePercent);
        picker.centerColorDot.setBackgroundColor(color.d());
        picker.notifier.post(new AngleColorCallback(this, color));
    }
}
