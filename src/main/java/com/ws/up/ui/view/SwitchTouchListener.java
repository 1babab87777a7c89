/*
 * Lets the user tap or drag the dot of a SimpleSwitch on the bg_on view and turns the gesture into
 * a new status. While status is 0 or 2, touches are consumed but ignored. The dot animates to the
 * finger on DOWN and tracks it directly after that. On UP, a movement of at most 10 dp counts as a
 * tap; anything longer is a swipe whose direction picks the status.
 */
package com.ws.up.ui.view;

import android.animation.ObjectAnimator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.ws.up.R;
import com.ws.up.ui.config.UiHelper;

class SwitchTouchListener implements View.OnTouchListener {

    private double downX, upX;

    final SimpleSwitch switchView;

    SwitchTouchListener(SimpleSwitch switchView) {
        this.switchView = switchView;
    }


    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (switchView.status == 0 ||
                switchView.status == 2) {
            return true;
        }

        if (view.getId() == R.id.bg_on) {
            switch (event.getAction()) {
                // Only DOWN sets downX, so it holds the x where the touch went down.
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:

                    break;
                default:
                    return true;
            }
            // The dot's x is clamped to -0.21 dot widths at the left and to the background width
            // minus 0.79 dot widths at the right; e.g. dot 50 and background 200 give
            // -10.5..160.5.
            double positon = event.getX();
            if (event.getAction() == MotionEvent.ACTION_UP) {
                upX = event.getX();
            }

            // 边界约束
            if (positon <= -switchView.dotView.getWidth() * 0.21f) {
                positon = -switchView.dotView.getWidth() * 0.21f;
            }
            if (positon >= (switchView.bgOnView.getWidth() - switchView.dotView.getWidth() * 0.79)) {
                positon = switchView.bgOnView.getWidth() - switchView.dotView.getWidth() * 0.79;
            }

            Log.i(SimpleSwitch.TAG,
                    "SimpleSwitch touched: " + event.getX() + '(' + positon + ')' + '/' + event.getY() + ", downPX: " + downX + ", upPx: " + upX);

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                ObjectAnimator ax = ObjectAnimator.ofFloat(switchView.dotView, "x",
                                                           switchView.dotView.getX(),
                                                           (float) positon);
                ax.start();
            } else {
                switchView.dotView.setX((float) positon);
            }

            if (event.getAction() == MotionEvent.ACTION_UP) {
                // A tap sends status 3 to 0 and any other status to 2; a swipe right (upX > downX)
                // gives 0, and any other swipe gives 2.
                if (Math.abs(upX - downX) <= UiHelper.dpToPx(10.0)) {
                    view.performClick();
                    switchView.setStatus(
                            switchView.getStatus() == 3 ? 0 : 2);
                } else {
                    switchView.setStatus(upX > downX ? 0 : 2);
                }
            }
        }
        return true;
    }
}
