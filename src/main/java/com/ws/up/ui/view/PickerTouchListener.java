/*
 * Turns drags on the color wheel (outside_circle) and the brightness track (seeker_lay) into the
 * picker's angel, radio and linePercent fields and moves the matching indicators. ACTION_DOWN
 * animates an indicator to the touch point; MOVE and UP cancel any running animator and place the
 * indicator directly so it follows the finger. Each call ends by posting a PickerColorCallback
 * with hue angel / 360, saturation radio and value linePercent, plus a flag that is true only on
 * ACTION_UP.
 */
package com.ws.up.ui.view;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.ws.up.R;
import com.ws.up.ui.config.UiHelper;
import com.ws.utils.ByteUtil;
import com.ws.utils.MathUtil;

class PickerTouchListener implements View.OnTouchListener {

    final SimpleColorPicker picker;

    PickerTouchListener(SimpleColorPicker picker) {
        this.picker = picker;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        view.performClick();
        Log.d(SimpleColorPicker.TAG, "view: x = " + view.getX() + ", y = " + view.getY() +
                                    "; event: x = " + event.getX() + ", y = " + event.getY());
        // A new flag is created per event and read by the posted callback, so only the UP event
        // reports a release.
        ByteUtil.ReleaseFlag touchState =
                new ByteUtil.ReleaseFlag(false); // 触摸状态标记
        // Other actions break out of this label and skip every update, but the callback at the end
        // still posts the unchanged values.
        handleTouch:
        if (view.getId() == R.id.outside_circle) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                    touchState.released = true;
                    break;
                default:
                    break handleTouch;
            }
            // 计算基准
            double centerX = view.getX() + view.getWidth() / 2.0;
            double centerY = view.getY() + view.getHeight() / 2.0;

            double eventX = event.getX();
            double eventY = event.getY();
            // 计算色盘相对角度
            picker.angel =
                    MathUtil.angleDegrees(eventX - centerX, eventY - centerY) + 90.0;
            // The +90 shifts angleDegrees' zero direction by a quarter turn; a negative result is
            // lifted by one full turn.
            if (picker.angel < 0) {
                picker.angel += 360;
            }

            // Saturation and the select circle change only in mode 1; in any other mode radio
            // keeps its last value.
            if (picker.mode == 1) {
                // 计算触摸点到中心的距离比例
                eventX = Math.abs(centerX - eventX);
                eventY = centerY - eventY;

                // Distance from center divided by half the view width, clamped to 0..1; e.g. width
                // 400 and a touch 100 px away give 0.5.
                picker.radio = Math.pow(eventX * eventX
                        + eventY * eventY, 0.5) / view.getWidth() * 2.0;
                if (picker.radio <= 0) {
                    picker.radio = 0;
                }
                if (picker.radio >= 1) {
                    picker.radio = 1;
                }

                // Subtracting 90 removes the offset added to angel, so cos and sin point back
                // along the touch direction.
                double incline = picker.angel - 90; // 坐标旋转角度, 用于计算手动位置
                // This is the farthest the select circle's center may move: half the wheel minus
                // 0.6 of the select circle's width. Widths 400 and 40 give 200 - 24 = 176, so
                // radio 0.5 puts the circle 88 px out.
                double maxRadio = (double) picker.outsideCircle.getWidth() / 2 -
                                  (double) picker.selectCircle.getWidth() * 0.6;
                // Subtracting half the select circle's size turns its center into the top-left
                // position that setX and setY expect.
                eventX = centerX + picker.radio * maxRadio
                                                  * Math.cos(incline / 180 * Math.PI) -
                                        (double) picker.selectCircle.getWidth() * 0.5;
                eventY = centerY + picker.radio * maxRadio
                                                  * Math.sin(incline / 180 * Math.PI) -
                                        (double) picker.selectCircle.getHeight() * 0.5;
            }
            Log.d(SimpleColorPicker.TAG, "new angel: " + picker.angel + ", new radio: " +
                                         picker.radio);

            // 根据触摸事件来修改色盘旋转角度
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // With a single value, ObjectAnimator animates from the property's current value,
                // so the indicators glide from where they are.
                picker.rotationAnimator.setFloatValues((float) picker.angel);
                picker.rotationAnimator.start();
                if (picker.mode == 1) {
                    picker.selectCircleXAnimator.setFloatValues((float) eventX);
                    picker.selectCircleYAnimator.setFloatValues((float) eventY);
                    picker.selectCircleXAnimator.start();
                    picker.selectCircleYAnimator.start();
                }
            } else {
                // Later events cancel any glide still running so it cannot overwrite the direct
                // placement below.
                if (picker.rotationAnimator.isRunning()) {
                    picker.rotationAnimator.cancel();
                }
                picker.insideCircle.setRotation((float) picker.angel);
                if (picker.selectCircleXAnimator.isRunning()) {
                    picker.selectCircleXAnimator.cancel();
                }
                if (picker.selectCircleYAnimator.isRunning()) {
                    picker.selectCircleYAnimator.cancel();
                }
                if (picker.mode == 1) {
                    picker.selectCircle.setX((float) eventX);
                    picker.selectCircle.setY((float) eventY);
                }
            }

        } else if (view.getId() == R.id.seeker_lay) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                    UiHelper.ViewAnimator.playDefault(picker.brtSeeker).start();
                    touchState.released = true;
                    break;
                default:
                    break handleTouch;
            }
            // 修改游标位置
            double barY = picker.seekerLay.getY();
            double eventY = event.getY();
            // The thumb travels from barY (linePercent 1) down to valY = barY + heightLim
            // (linePercent 0), where heightLim is the track height minus the thumb height. E.g.
            // barY 0, track 300 and thumb 44 give valY 256, and eventY 128 gives 0.5.
            double heightLim = picker.seekerLay.getHeight() - picker.brtSeeker.getHeight();
            double valY = barY + heightLim;
            if(eventY <= barY) {
                picker.linePercent = 1;
            } else if(eventY >= valY) {
                picker.linePercent = 0;
            } else {
                picker.linePercent = (valY - eventY) / heightLim;
            }

            // Nonzero values at or below 4/255 are raised to 4/255; exactly 0 stays 0.
            if (picker.linePercent > 0 && picker.linePercent <= 4.0/255.0) {
                picker.linePercent = 4.0/255.0;
            }
            Log.d(SimpleColorPicker.TAG, "new linePercent: " + picker.linePercent);
            // The thumb position is recomputed from the clamped percent, so the thumb sits where
            // the stored value says rather than under the raw touch.
            eventY = valY - picker.linePercent * heightLim;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                picker.brtSeekerAnimator.setFloatValues((float) (eventY));
                picker.brtSeekerAnimator.start();
            } else {
                if (picker.brtSeekerAnimator.isRunning()) {
                    picker.brtSeekerAnimator.cancel();
                }
                picker.brtSeeker.setY((float) eventY);
            }
        }
        // 通知色盘数据发生改变
        double hueP = picker.angel / 360;
        double sat = picker.radio;
        double val = picker.linePercent;
        picker.notifier.post(new PickerColorCallback(this, hueP, sat, val, touchState));
        return true;
    }
}
