/*
 * Draws a dial bitmap stretched over the view with a black needle pivoting at the bottom centre,
 * pointing at an angle given in degrees. setAngle stores the angle and requests a redraw. Angle 0
 * points the needle left and 90 points it straight up, because the tip is the pivot minus the
 * cosine and sine offsets.
 */
package com.ws.utils.meter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.ws.up.R;

public class NeedleView extends View {
    private Bitmap mBackground;
    private Paint mPaint;
    private int width;
    private int height;

    private double mAngle;

    public NeedleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackground = BitmapFactory.decodeResource(getResources(), R.drawable.meter_dial);
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        width = getMeasuredWidth();

        //绘制指针背景
        height = getMeasuredHeight();
        // The whole bitmap is scaled into the view bounds, so the aspect ratio follows the view.
        Rect src = new Rect(0, 0, mBackground.getWidth(), mBackground.getHeight());
        Rect dst = new Rect(0, 0, width, height);
        canvas.drawBitmap(mBackground, src, dst, mPaint);

        //绘制指针
        mPaint.setColor(Color.BLACK);
        float x1 = width / 2;
        float y1 = height;

        double dx = Math.cos(mAngle / 180 * Math.PI);
        double dy = Math.sin(mAngle / 180 * Math.PI);
        // Needle length is width/2.5, e.g. 80 px in a 200 px wide view.
        dx = dx * width / 2.5;
        dy = dy * width / 2.5;
        double x2 = x1 - dx;
        double y2 = y1 - dy;
        mPaint.setStrokeWidth(3);
        canvas.drawLine(x1, y1, (float) x2, (float) y2, mPaint);

        //指针箭头
        double ax1 = 15 - mAngle;
        double ay1 = -15 - mAngle;
        double ax = Math.cos(ax1 / 180 * Math.PI);
        double ay = Math.sin(ax1 / 180 * Math.PI);
        ax = ax * width / 12.0;
        ay = ay * width / 12.0;
        dx = ax + x2;
        dy = y2 - ay;
        double bx = Math.cos(ay1 / 180 * Math.PI);
        double by = Math.sin(ay1 / 180 * Math.PI);
        bx = bx * width / 12.0;
        by = by * width / 12.0;
        ax = bx + x2;
        ay = y2 - by;

        mPaint.setStrokeWidth(2);
        canvas.drawLine((float) dx, (float) dy, (float) x2, (float) y2, mPaint);
        canvas.drawLine((float) ax, (float) ay, (float) x2, (float) y2, mPaint);
    }

    public void setAngle(double angle) {
        mAngle = angle;
        invalidate();
    }
}
