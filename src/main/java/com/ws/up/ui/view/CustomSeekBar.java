package com.ws.up.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal bar with a round thumb. The position runs 0..1 from left to right. Dragging moves
 * the thumb and notifies the listener; the value at the finger's release is sent with force set.
 */
public class CustomSeekBar extends View {

    /** Gets each position the user drags to; force is true for the one where the finger lifts. */
    public interface OnValueChangeListener {
        void onValueChange(float value, boolean force);
    }

    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable track = null;
    private float position = 0f;
    private OnValueChangeListener listener = null;

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbPaint.setColor(0xFFFFFFFF);
        linePaint.setColor(0xFF9E9E9E);
    }

    public void setOnPositionChangedListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    /** Moves the thumb without notifying. */
    public void setPosition(float position) {
        updatePosition(position, false);
    }

    public void updatePosition(float position, boolean notify) {
        this.position = position;
        invalidate();
        if (notify && listener != null) listener.onValueChange(position, false);
    }

    public void setThumbColor(int argb) {
        thumbPaint.setColor(argb);
        invalidate();
    }

    public void setBackgroundImage(int resId) {
        track = getResources().getDrawable(resId);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = getHeight() / 2f;
        if (track != null) {
            track.setBounds((int) r, (int) (r / 2), (int) (getWidth() - r), (int) (getHeight() - r / 2));
            track.draw(canvas);
        } else {
            canvas.drawRect(r, r * 0.8f, getWidth() - r, r * 1.2f, linePaint);
        }
        canvas.drawCircle(r + position * (getWidth() - 2 * r), r, r * 0.9f, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float r = getHeight() / 2f;
        float p = Math.max(0f, Math.min(1f, (event.getX() - r) / (getWidth() - 2 * r)));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                updatePosition(p, true);
                return true;
            case MotionEvent.ACTION_UP:
                updatePosition(p, false);
                if (listener != null) listener.onValueChange(p, true);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
