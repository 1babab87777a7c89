/*
 * A colour picker holding three values: angel (0–360), radio and linePercent (0–1). It shows them
 * through animators for the inside circle's rotation, the seeker's y and the select circle's x and
 * y. The inflated layout is the only child and is measured and laid out as a centred 0.9:1 board.
 * The setters check the range, store the value and post or start the animations. In mode 1
 * setRadio also derives a UIColor, paints the centre dot and posts a callback through notifier;
 * mode 0 shows fixed-colour boards instead.
 */
package com.ws.up.ui.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ws.up.R;
import com.ws.utils.CallbackDispatcher;
import com.ws.utils.Util;

/**
 * 一个简单的颜色选择器。
 */
public class SimpleColorPicker extends ViewGroup {
    /**
     * Base with an empty method, so receivers override only what they need.
     */
    public static class ColorChangeListener {
        /**
         * The callback of color changed.
         */
        public void onColorChanged(final Util.UIColor color, boolean fromUser) {
        }
    }

    static final String TAG = SimpleColorPicker.class.getSimpleName();

    /**
     * These ranges are enforced only by the setters, which drop out-of-range values without any
     * change.
     */
    double angel = 0; // between 0 to 360
    double linePercent = 1; // between 0 to 1
    double radio = 1; // between 0 to 1

    // mode
    // 0 means mode shows fixed color, and linePercent is changed;
    // 1 means mode shows changeable color defined by angel and linePercent.
    int mode = 1;

    ImageView outsideCircle;
    ImageView insideCircle;
    ImageView selectCircle;
    private ImageView brtToken;
    private ImageView brtLine;
    ImageView brtSeeker;
    View seekerLay;
    private RelativeLayout brtLay;
    private RelativeLayout angelLay;
    private View switchMode;
    private View selectedColorBoard;
    private View insideCirBoard;

    ObjectAnimator rotationAnimator;
    ObjectAnimator brtSeekerAnimator;
    ObjectAnimator selectCircleXAnimator;
    ObjectAnimator selectCircleYAnimator;

    View centerColorDot;

    /**
     * Each helper holds this picker, and one instance is shared by both views it is attached to.
     */
    private final View.OnLayoutChangeListener layoutListener = new PickerLayoutChangeListener(this);
    private final View.OnTouchListener touchListener = new PickerTouchListener(this);

    private View contentView;

    /**
     * Receives the FixedColorCallback that setRadio posts in mode 1.
     */
    public final CallbackDispatcher notifier = new CallbackDispatcher();

    public SimpleColorPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleColorPicker(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflated without attaching, so it is added as the only child at the end, after setMode
        // has configured it.
        contentView = LayoutInflater.from(context).inflate(
                R.layout.simple_color_picker, this, false);

        outsideCircle = (ImageView) contentView.findViewById(R.id.outside_circle);
        insideCircle = (ImageView) contentView.findViewById(R.id.inside_circle);
        selectCircle = (ImageView) contentView.findViewById(R.id.select_circle);
        brtToken = (ImageView) contentView.findViewById(R.id.brt_token);
        brtLine = (ImageView) contentView.findViewById(R.id.brt_line);
        brtSeeker = (ImageView) contentView.findViewById(R.id.brt_seeker);
        seekerLay = contentView.findViewById(R.id.seeker_lay);
        brtLay = (RelativeLayout) contentView.findViewById(R.id.brt_lay);
        angelLay = (RelativeLayout) contentView.findViewById(R.id.angel_lay);
        switchMode = contentView.findViewById(R.id.switch_mode);
        switchMode.setOnClickListener(new ModeToggleClickListener(this));
        selectedColorBoard = contentView.findViewById(R.id.selected_color_board);
        insideCirBoard = contentView.findViewById(R.id.inside_cir_board);

        // Listeners and animators are skipped in the layout editor. The animators start with
        // placeholder 0,0 values that the setters replace with a target. Rotation and seeker run
        // 100 ms, while the select circle animators keep the default duration.
        if (!isInEditMode()) {
            outsideCircle.setOnTouchListener(touchListener);
            seekerLay.setOnTouchListener(touchListener);
            rotationAnimator = ObjectAnimator.ofFloat(insideCircle, "rotation", 0, 0);
            rotationAnimator.setDuration(100);
            brtSeekerAnimator = ObjectAnimator.ofFloat(brtSeeker, "y", 0, 0);
            brtSeekerAnimator.setDuration(100);

            selectCircleXAnimator = ObjectAnimator.ofFloat(selectCircle, "x", 0, 0);
            selectCircleYAnimator = ObjectAnimator.ofFloat(selectCircle, "y", 0, 0);

            brtLay.addOnLayoutChangeListener(layoutListener);
            seekerLay.addOnLayoutChangeListener(layoutListener);
        }

        centerColorDot = contentView.findViewById(R.id.center_color_dot);

        setMode(mode);
        addView(contentView);
    }

    /**
     * Returns the angel of color.
     */
    public double getAngel() {
        return angel;
    }

    public double getLinePercent() {
        return linePercent;
    }

    /**
     * Gets the mode of color picker.
     *
     * @return 0 if shows fixed color, while linePercent is free to change; 1 if shows free color, while angel and linePercent are free to change.
     */
    public int getMode() {
        return mode;
    }

    /**
     * Gets the radio of color.
     */
    public double getRadio() {
        return radio;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Log.i(TAG, "onDraw...");

        // Draws the inflated content directly onto this view's canvas.
        contentView.draw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Log.i(TAG, "onLayout: " + changed + ", l = " + l + ", t = " + t + ", r = " + r + ", b = " + b);
        // Lays the content out again when this view's bounds changed or the content asked for layout.
        if (changed || contentView.isLayoutRequested()) {

            Log.i(TAG, "onLayout inCircle: W = " + insideCircle.getMeasuredWidth() + ", H = " + insideCircle.getMeasuredHeight());

            final double BOARD_WIDTH = 0.9;
            final double BOARD_HEIGHT = 1.0;

            // Fits a 0.9:1 board inside the bounds and centres it. For 900x1200, h/w is 1.33,
            // above 1.11, so h = 900 / 0.9 = 1000 and y = (1200 - 1000) / 2 = 100, giving content
            // at 0,100 to 900,1100. A wider box trims width and centres horizontally.
            double w = r - l, h = b - t, x = 0, y = 0;
            if (h / w > 10 / 9.0) {
                h = w * BOARD_HEIGHT / BOARD_WIDTH;
                y = (b - t - h) / 2;
            } else {
                w = h * BOARD_WIDTH / BOARD_HEIGHT;
                x = (r - l - w) / 2;
            }

            Log.i(TAG, "contView layout: x = " + x + ", y = " + y + ", w = " + w + ", h = " + h);
            contentView.layout((int) x, (int) y, (int) (x + w), (int) (y + h));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.i(TAG, "Measuring: " + widthMeasureSpec + ", " + heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final double BOARD_WIDTH = 0.9;
        final double BOARD_HEIGHT = 1.0;
        double mw = getMeasuredWidth();
        double mh = getMeasuredHeight();

        // Same fit as onLayout: a 900x1200 measure gives the children 900x1000 with the parent's
        // spec modes kept. This view's own measured size stays as super set it.
        if (mh / mw > BOARD_HEIGHT / BOARD_WIDTH) {
            mh = mw * BOARD_HEIGHT / BOARD_WIDTH;
        } else {
            mw = mh * BOARD_WIDTH / BOARD_HEIGHT;
        }

        Log.i(TAG, "Measured board and set to children: " + mw + ", " + mh);

        int mws = MeasureSpec.getMode(widthMeasureSpec);
        int mhs = MeasureSpec.getMode(heightMeasureSpec);
        int ws = MeasureSpec.makeMeasureSpec((int) mw, mws);
        int hs = MeasureSpec.makeMeasureSpec((int) mh, mhs);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, ws, hs);
        }
    }

    /**
     * The rotation update is posted to the main thread. setRadio then reuses the current radio so
     * that, in mode 1, the select circle and colour follow the new angle.
     */
    public void setAngel(double a) {
        if (0 <= a && a <= 360) {
            angel = a;

            new Handler(Looper.getMainLooper()).post(new AngleUpdateRunnable(this));
            setRadio(radio);
        }
    }

    /**
     * y0 is the seeker area's top in its parent and y1 the distance the seeker can travel. The
     * runnable gets the bottom of that travel, y0 + y1, and the travel itself. Unlike setAngel, no
     * colour is recomputed.
     */
    public void setLinePercent(double zp) {
        if (0 <= zp && zp <= 1) {
            linePercent = zp;
            double y0 = seekerLay.getY();
            double y1 = seekerLay.getHeight() - brtSeeker.getHeight();

            new Handler(Looper.getMainLooper()).post(new SeekerUpdateRunnable(this, y0 + y1, y1));
        }
    }

    /**
     * Only 0 and 1 are accepted. Mode 0 resets radio to 1 without calling setRadio, so no colour
     * is posted and the select circle is not moved.
     */
    public void setMode(int m) {
        if (m >= 0 && m < 2) {
            switch (m) {
                case 0:
                    outsideCircle.setImageResource(R.drawable.picker_outside_color);
                    selectedColorBoard.setVisibility(View.VISIBLE);
                    insideCirBoard.setVisibility(View.VISIBLE);
                    selectCircle.setVisibility(View.INVISIBLE);
                    radio = 1;
                    break;
                case 1:
                    outsideCircle.setImageResource(R.drawable.hsb_circle_hard);
                    selectedColorBoard.setVisibility(View.INVISIBLE);
                    insideCirBoard.setVisibility(View.INVISIBLE);
                    selectCircle.setVisibility(View.VISIBLE);
                    // mode is assigned before this setRadio call so it sees mode 1 when switching
                    // from mode 0.
                    mode = m;
                    setRadio(radio);
                    break;
            }

            mode = m;
        }
    }

    /**
     * Sets the radio of color.
     *
     * @param r [0, 1]
     */
    public void setRadio(double r) {
        if (0 <= r && r <= 1) {
            radio = r;
            if (mode == 1) {
                double angel = this.angel - 90; // angle 0 points to the top of the circle
                double halfW = outsideCircle.getWidth() / 2.0;
                double halfH = outsideCircle.getHeight() / 2.0;

                // The select circle's centre may move at most selectRadio from the ring centre,
                // leaving 0.1 of its width between its edge and the ring edge. Example: ring
                // 300x300 at 0,0, select circle 30x30, angel 90, r 1: selectRadio = 150 - 18 =
                // 132, and cos 0 = 1, sin 0 = 0. That gives selectX = 150 + 132 - 15 = 267 and
                // selectY = 135, the right side.
                double selectRadio = halfW - 0.6 * selectCircle.getWidth();

                double selectX = halfW + outsideCircle.getX() + r * selectRadio * Math.cos(angel / 180 * Math.PI) - 0.5 * selectCircle.getWidth();
                double selectY = halfH + outsideCircle.getY() + r * selectRadio * Math.sin(angel / 180 * Math.PI) - 0.5 * selectCircle.getHeight();

                // With a single value each animator runs from the circle's current position to the
                // target, using the default duration since none was set.
                selectCircleXAnimator.setFloatValues((float) selectX);
                selectCircleYAnimator.setFloatValues((float) selectY);
                selectCircleXAnimator.start();
                selectCircleYAnimator.start();

                // The angle enters as a fraction of a full turn, e.g. 90 gives 0.25, with r and
                // linePercent as the other two components.
                Util.UIColor color = new Util.UIColor(this.angel / 360, r, linePercent);
                centerColorDot.setBackgroundColor(color.d());
                notifier.post(new FixedColorCallback(this, color));
            }
        }
    }
}
