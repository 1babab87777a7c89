/*
 * Tints the image by a multiply colour filter that is animated between an off colour and an on
 * colour, or between either of them and their channel-wise midpoint. startTransition stores the
 * transition kind, then runs a linear ObjectAnimator that drives setLevel from 0 to 255 through
 * the "Level" property. On each step setLevel picks start and end colours by the stored
 * transition, interpolates each ARGB channel, and applies the result as the filter. setOffColor
 * applies the off colour at once, while setOnColor only stores the on colour for later
 * transitions.
 */
package com.ws.up.ui.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

public class LevelColorView extends ImageView {

    private static final String TAG = LevelColorView.class.getSimpleName();

    /**
     * Stays INVALID until startTransition is called; in that state setLevel computes nothing and
     * reapplies the last currentColor, which starts transparent.
     */
    private Transition transition = Transition.INVALID;
    private int currentColor = Color.TRANSPARENT;

    private int offColor;
    private int onColor;

    public LevelColorView(Context context) {
        super(context);
    }

    public enum Transition {
        OFF_TO_MIDDLE, MIDDLE_TO_ON, ON_TO_MIDDLE, MIDDLE_TO_OFF, OFF_TO_ON, ON_TO_OFF, INVALID
    }

    private int offAlpha() { return Color.alpha(offColor); }
    private int offRed() { return Color.red(offColor); }
    private int offGreen() { return Color.green(offColor); }
    private int offBlue() { return Color.blue(offColor); }

    private int onAlpha() { return Color.alpha(onColor); }
    private int onRed() { return Color.red(onColor); }
    private int onGreen() { return Color.green(onColor); }
    private int onBlue() { return Color.blue(onColor); }

    /**
     * The midpoint is taken per channel with integer division, so an off alpha of 255 and an on
     * alpha of 0 give 127.
     */
    private int midAlpha() { return (offAlpha() + onAlpha()) / 2; }
    private int midRed() { return (offRed() + onRed()) / 2; }
    private int midGreen() { return (offGreen() + onGreen()) / 2; }
    private int midBlue() { return (offBlue() + onBlue()) / 2; }

    // [0, 255] -> [0, 255]
    private static int clamp(int in) { return Math.max(0, Math.min(255, in)); }

    // [0, 255] -> [offValue, onValue]
    private static int interpolate(int in, int offValue, int onValue) {
        // Multiplying before dividing keeps the fraction from being truncated early: with in 128,
        // off 0 and on 200 the result is 25600 / 255 = 100.
        return offValue + ((onValue - offValue) * in / 255);
    }

    // Inputs and output in [0, 255]
    private void interpolateColor(int level, int offAlpha, int onAlpha, int offRed, int onRed, int offGreen, int onGreen, int offBlue, int onBlue) {
        // For a level in [0, 255] and channels in [0, 255] each interpolated value already lies
        // between its two ends, so clamp only changes values when the level is out of range.
        currentColor = Color.argb(
                clamp(interpolate(level, offAlpha, onAlpha)),
                clamp(interpolate(level, offRed, onRed)),
                clamp(interpolate(level, offGreen, onGreen)),
                clamp(interpolate(level, offBlue, onBlue))
        );
    }

    // Receives level to create colour filter; set by the "Level" animator
    public void setLevel(int level) {
        // Each case only chooses the start and end colour, for example OFF_TO_MIDDLE runs from the
        // off colour at level 0 to the midpoint at level 255.
        switch (transition) {
            case OFF_TO_MIDDLE: interpolateColor(level, offAlpha(), midAlpha(), offRed(), midRed(), offGreen(), midGreen(), offBlue(), midBlue()); break;
            case MIDDLE_TO_ON: interpolateColor(level, midAlpha(), onAlpha(), midRed(), onRed(), midGreen(), onGreen(), midBlue(), onBlue()); break;
            case ON_TO_MIDDLE: interpolateColor(level, onAlpha(), midAlpha(), onRed(), midRed(), onGreen(), midGreen(), onBlue(), midBlue()); break;
            case MIDDLE_TO_OFF: interpolateColor(level, midAlpha(), offAlpha(), midRed(), offRed(), midGreen(), offGreen(), midBlue(), offBlue()); break;
            case OFF_TO_ON: interpolateColor(level, offAlpha(), onAlpha(), offRed(), onRed(), offGreen(), onGreen(), offBlue(), onBlue()); break;
            case ON_TO_OFF: interpolateColor(level, onAlpha(), offAlpha(), onRed(), offRed(), onGreen(), offGreen(), onBlue(), offBlue()); break;
            default: break;
        }
        // The filter is reapplied on every call, including the default case, so the view always
        // shows currentColor after a step.
        setColorFilter(currentColor, PorterDuff.Mode.MULTIPLY);
    }

    // Called from outside to start animation
    public void startTransition(Transition transitionType, long transitionDuration) {
        transition = transitionType;
        // ObjectAnimator resolves the "Level" property to setLevel, so each animation frame calls
        // setLevel with a value from 0 to 255.
        ObjectAnimator animation = ObjectAnimator.ofInt(this, "Level", 0, 255);
        animation.setStartDelay(0);
        animation.setInterpolator(new LinearInterpolator());
        // The duration is in milliseconds, and the linear interpolator makes the level grow at a
        // steady rate over that time.
        animation.setDuration(transitionDuration).start();
    }

    /**
     * @return the offColor
     */
    public int getOffColor() {
        return offColor;
    }

    /**
     * @return the onColor
     */
    public int getOnColor() {
        return onColor;
    }

    /**
     * @param offColor the offColor to set
     */
    public void setOffColor(int offColor) {
        this.offColor = offColor;
        // Applying the off colour here makes the view show the off state before any transition
        // runs.
        setColorFilter(offColor, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * @param onColor the onColor to set
     */
    public void setOnColor(int onColor) {
        this.onColor = onColor;
    }

}
