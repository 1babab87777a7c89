/*
 * A horizontal switch made of a colour-changing track and a square thumb that slides over it, with
 * status 0 at the left end and 1 at the right. A click either jumps straight to the opposite end
 * (two-state mode) or slides the thumb to the centre, after which setFinalState moves it to an
 * end. Each move pairs a 150 ms thumb animation with a track colour transition. The transition
 * lasts as long as the thumb animation, or 50 ms when not animated. The animation listeners
 * receive this view and, where given, the notify flag.
 */
package com.ws.up.ui.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.ws.up.R;

public class CustomSwitch extends ViewGroup implements View.OnClickListener {
    private static final String TAG = CustomSwitch.class.getSimpleName();
    private ImageView thumb;
    private LevelColorView track;
    /**
     * Ratio of view height to track height in onMeasure, so the track is half as tall as the view.
     */
    private final float scale = 2;
    /**
     * Position code read by the click handlers and setFinalState: 0 is the left end, 1 the right
     * end, and 2 or 3 are the only values setFinalState acts on. No method in this class assigns
     * it.
     */
    int status = 0;

    public interface OnStatusChangedListener {
        void onStatusChanged(int status);
    }

    public CustomSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // prepare parameters
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomSwitch, 0, 0);
        int bgRes = ta.getResourceId(R.styleable.CustomSwitch_cs_bgRes, R.drawable.cs_bg);
        int thumbRes = ta.getResourceId(R.styleable.CustomSwitch_cs_thumbRes, R.drawable.switch_thumb_blue);
        offColor = ta.getColor(R.styleable.CustomSwitch_cs_offColor, offColor);
        onColor = ta.getColor(R.styleable.CustomSwitch_cs_onColor, onColor);
        twoState = ta.getBoolean(R.styleable.CustomSwitch_cs_twoState, false);
        ta.recycle();
        // init switch
        track = new LevelColorView(context);
        track.setImageResource(bgRes);
        track.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
        thumb = new ImageView(context);
        thumb.setImageResource(thumbRes);

        addView(track);
        addView(thumb);

        track.setOnColor(onColor);
        track.setOffColor(offColor);

        // Without twoState a click goes to onClick and stops at the centre; with it, handleClick
        // jumps to the opposite end and requests notification.
        if (!twoState)
            setOnClickListener(this);
        else {
            setOnClickListener(this::handleClick);
        }
    }

    public CustomSwitch(Context context) {
        this(context, (AttributeSet) null);
    }

    /**
     * Uses the default colours and the centre-stopping click; unlike the attribute constructor it
     * sets no FIT_XY scale type on the track.
     */
    public CustomSwitch(Context context, int bgResId, int thumbResId) {
        super(context);

        track = new LevelColorView(context);
        track.setImageResource(bgResId);
        thumb = new ImageView(context);
        thumb.setImageResource(thumbResId);

        addView(track);
        addView(thumb);

        track.setOffColor(offColor);
        track.setOnColor(onColor);
        setOnClickListener(this);
    }

    private int offColor = 0x55_33_33_33;
    private int onColor = 0xff_ff_ff_ff;
    private boolean twoState = false;
    private OnStatusChangedListener listener;

    void dispatchStatus(int status) {
        if (listener != null) {
            listener.onStatusChanged(status);
        }
    }

    // Listening thumb clicked
    void handleClick(View v) {
        // Statuses 2 and 3 are ignored, so a click while the thumb is at the centre does nothing.
        if (status == 0) {
            animateToOn(true, true);
        } else if (status == 1) {
            animateToOff(true, true);
        }
    }

    private void animateToOff(boolean animated, boolean notified) {
        // The slide always starts at the right end, getWidth() minus thumb width, e.g. 100 - 40 =
        // 60, whatever the thumb's current position.
        final ObjectAnimator animator = ObjectAnimator.ofFloat(thumb, "x", getWidth() - thumb.getWidth(), 0).setDuration(150);
        animator.addListener(new StateZeroAnimListener(this, notified));

        // When not animated the thumb still slides for 150 ms; only the track transition shortens
        // to 50 ms.
        if (animated) {
            track.startTransition(LevelColorView.Transition.ON_TO_OFF, animator.getDuration());
        } else {
            track.startTransition(LevelColorView.Transition.ON_TO_OFF, 50);
        }
        animator.start();
    }

    private void animateToOn(boolean animated, boolean notified) {
        final ObjectAnimator animator = ObjectAnimator.ofFloat(thumb, "x", 0, getWidth() - thumb.getWidth()).setDuration(150);
        animator.addListener(new StateOneAnimListener(this, notified));

        if (animated) {
            track.startTransition(LevelColorView.Transition.OFF_TO_ON, animator.getDuration());
        } else {
            track.startTransition(LevelColorView.Transition.OFF_TO_ON, 50);
        }
        animator.start();
    }

    public int getStatus() {
        return status;
    }

    @Override
    public void onClick(View v) {
        if (status == 0) {
            // Centre x uses integer division: a 100-wide view with a 40-wide thumb gives 50 - 20 =
            // 30.
            ObjectAnimator animator = ObjectAnimator.ofFloat(thumb, "x", 0, getWidth() / 2 - thumb.getWidth() / 2).setDuration(150);

            animator.addListener(new StateThreeAnimListener(this));

            track.startTransition(LevelColorView.Transition.OFF_TO_MIDDLE, animator.getDuration());
            animator.start();
        } else if (status == 1) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(thumb, "x", getWidth() - thumb.getWidth(), getWidth() / 2 - thumb.getWidth() / 2).setDuration(150);
            animator.addListener(new StateTwoAnimListener(this));

            track.startTransition(LevelColorView.Transition.ON_TO_MIDDLE, animator.getDuration());
            animator.start();
        }
    }

    @Override
    protected void onLayout(boolean arg0, int arg1, int arg2, int arg3, int arg4) {
        // The thumb is always laid out at the left edge and moved only by the x animations. The
        // track is centred vertically: height 40 with track height 20 spans 10 to 30.
        thumb.layout(0, 0, thumb.getMeasuredWidth(), thumb.getMeasuredHeight());
        track.layout(0, (getMeasuredHeight() - track.getMeasuredHeight()) / 2,
                track.getMeasuredWidth() - 0, track.getMeasuredHeight() / 2 + (getMeasuredHeight() / 2));
    }

    @Override
    protected void onMeasure(int arg0, int arg1) {
        super.onMeasure(arg0, arg1);
        final int w = this.getMeasuredWidth();
        final int h = this.getMeasuredHeight();
        Log.d(TAG, "w:" + w + ",h:" + h);
        // The thumb is a square whose side is the view height; the track takes full width and half
        // height, so 100x40 gives a 40x40 thumb and a 100x20 track.
        int tsize = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        thumb.measure(tsize,
                tsize);
        int trackHeight = MeasureSpec.makeMeasureSpec((int) (h / scale), MeasureSpec.EXACTLY);
        int trackWidth = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        track.measure(trackWidth, trackHeight);
    }

    /**
     * Moves the thumb from the centre to the right end for state 1 or to the left for state 0,
     * using silent listeners. Any other state, or a status other than 2 or 3, is ignored.
     */
    public void setFinalState(int state) {
        if (status == 3 || status == 2) {
            if (state == 1) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(thumb, "x",
                        getWidth() / 2 - thumb.getWidth() / 2,
                        getWidth() - thumb.getWidth()
                ).setDuration(150);
                animator.setStartDelay(0);
                animator.setInterpolator(new LinearInterpolator());

                animator.addListener(new StateOneSilentListener(this));

                track.startTransition(LevelColorView.Transition.MIDDLE_TO_ON, animator.getDuration());
                animator.start();
            } else if (state == 0) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(thumb, "x",
                        getWidth() / 2 - thumb.getWidth() / 2, 0).setDuration(150);
                animator.setStartDelay(0);

                animator.addListener(new StateZeroSilentListener(this));

                track.startTransition(LevelColorView.Transition.MIDDLE_TO_OFF, animator.getDuration());
                animator.start();
            }
        }
    }

    public void setOnStateChangedListener(OnStatusChangedListener oscl) {
        listener = oscl;
    }

    /**
     * Programmatic moves pass notified=false, so no status callback is requested.
     */
    public void setStatusToOff(boolean animated) {
        animateToOff(animated, false);
    }

    public void setStatusToOn(boolean animated) {
        animateToOn(animated, false);
    }

}
