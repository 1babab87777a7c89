/*
 * Applies the stored linePercent to the UI. It animates the brightness thumb's y, recolors the
 * center dot from the picker's current fields, and posts that color through SeekerColorCallback.
 */
package com.ws.up.ui.view;

import android.animation.ObjectAnimator;

import com.ws.utils.Util;

class SeekerUpdateRunnable implements Runnable {

    final SimpleColorPicker picker;
    final double angle;
    final double radio;

    SeekerUpdateRunnable(SimpleColorPicker picker, double angle, double radio) {
        this.picker = picker;
        this.angle = angle;
        this.radio = radio;
    }

    @Override
    public void run() {
        // Same form as the thumb placement in PickerTouchListener, with angle in the role of valY
        // and radio in the role of heightLim; e.g. angle 256, radio 256 and linePercent 0.5 give y
        // 128.
        ObjectAnimator ty = ObjectAnimator.ofFloat(picker.brtSeeker, "y",
                                                   picker.brtSeeker.getY(),
                                                   (float) (angle -
                                                            picker.linePercent * radio));
        ty.start();
        Util.UIColor color = new Util.UIColor(picker.angel / 360, picker.radio,
                                              picker.linePercent);
        picker.centerColorDot.setBackgroundColor(color.d());
        picker.notifier.post(new SeekerColorCallback(this, color));
    }
}
