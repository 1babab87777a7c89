/*
 * Draws a hue ring, a center swatch and a horizontal gradient bar, and lets a drag on the ring or
 * bar set the swatch color, which is reported to an OnColorChangedListener. Geometry is fixed in
 * the constructor from the width; onDraw shifts the origin and onTouchEvent applies the inverse
 * shift, so touches share the drawing frame. While a ring drag is active, onDraw copies the swatch
 * color into the bar's middle stop, and bar drags blend from black through that stop to white by
 * x. The inRing, inBar, highlighted and dimmed flags carry state from ACTION_DOWN through MOVE to
 * UP.
 */
package com.ws.up.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {

    private final String logTag = "ColorPicker";
    /**
     * Seven stops whose first and last are equal, so the ring closes without a seam;
     * interpolateRingColor splits them into six equal segments.
     */
    private final int[] sweepColors; // 色环的色彩数组
    private final boolean enabled = true;
    /**
     * Index 0 and 2 stay fixed; index 1 follows the swatch color while a ring drag is active and
     * is also set by setmInitialColor.
     */
    private final int[] barColors; // 渐变条的色彩数组
    private int width; // View 宽度
    private int height; // View 高度
    private Paint barPaint; // 渐变条的画笔
    private Paint ringPaint; // 色环画笔
    private Paint centerPaint; // 中心圆画笔
    private Paint borderPaint;
    private float ringRadius; // 色环半径
    private float centerRadius; // 中心圆半径
    /**
     * Starts true so the first onDraw copies the swatch color into barColors[1]; each ACTION_DOWN
     * resets it to whether the touch began on the ring.
     */
    private boolean inRing = true; // 是否点击了色环
    private boolean inBar; // 是否点击了渐变条
    /**
     * Set when a touch starts inside the swatch; onDraw then draws an outline around it at full
     * alpha.
     */
    private boolean highlighted; // 是否高亮
    /**
     * Set once a highlighted touch leaves the swatch; the outline is then drawn at alpha 0x90.
     */
    private boolean dimmed; // 是否微亮

    /**
     * All bar bounds are in the translated drawing frame, and barLeft is the negation of barRight,
     * so x = 0 is the bar's midpoint, which interpolateBarColor relies on.
     */
    private float barLeft; // 渐变条左侧x坐标
    private float barRight; // 渐变条右侧x坐标
    private float barTop; // 渐变条顶部y坐标
    private float barBottom; // 渐变条底部y坐标
    private Shader shader;
    private OnColorChangedListener listener; // 颜色改变监听器
    private int initialColor = Color.RED; // 初始颜色
    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }
    public int getmInitialColor() {
        return initialColor;
    }
    /**
     * Updates both the swatch and the bar's middle stop and redraws; a later ring drag overwrites
     * both.
     */
    public void setmInitialColor(int mInitialColor) {
        this.initialColor = mInitialColor;
        centerPaint.setColor(mInitialColor);
        barColors[1] = mInitialColor;
        invalidate();
    }
    public OnColorChangedListener getmListener() {
        return listener;
    }
    public void setmListener(OnColorChangedListener mListener) {
        this.listener = mListener;
    }
    /**
     * Only width sizes the ring, swatch and bar; height only moves the vertical origin used by
     * onDraw and onTouchEvent.
     */
    public ColorPickerView(Context context, int height, int width) {
        super(context);
        this.height = height;
        this.width = width;
        setMinimumHeight(height);
        setMinimumWidth(width);

        // 定义色环的色彩
        sweepColors = new int[]{0xFFFF00FF, 0xFFFF0000, 0xFFFFFF00,
                0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF};
        // 创建色环的扫描渐变（SweepGradient）
        SweepGradient sweepGradient = new SweepGradient(0, 0, sweepColors, null);

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setShader(sweepGradient);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(this.width * 0.3f);

        // width / 2 is integer division. E.g. width 400: stroke 120, ringRadius = 200 * 0.9 - 60 =
        // 120, so the ring's outer edge is at 180; centerRadius below becomes (120 - 60) * 0.5 =
        // 30.
        ringRadius = (width / 2) * 0.9f - ringPaint.getStrokeWidth() * 0.5f;

        centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setColor(initialColor);
        centerPaint.setStrokeWidth(5);

        centerRadius = (ringRadius - ringPaint.getStrokeWidth() / 2) * 0.5f;

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(Color.parseColor("#72A1D1"));
        borderPaint.setStrokeWidth(4);

        // 定义渐变条的色彩
        barColors = new int[]{Color.BLACK, centerPaint.getColor(), Color.WHITE};

        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setStrokeWidth(5);

        // With width 400 the bar spans x -180..180, the ring's outer diameter. Its top lies below
        // the ring's outer edge by ringRadius * 0.3 plus half the border paint's stroke miter, and
        // its height is ringRadius * 0.45.
        barLeft = -ringRadius - ringPaint.getStrokeWidth() * 0.5f;
        barTop = (ringRadius + ringPaint.getStrokeWidth() * 0.5f +
                (borderPaint.getStrokeMiter() * 0.5f) +
                ringRadius * 0.3f);
        barRight = ringRadius + ringPaint.getStrokeWidth() * 0.5f;
        barBottom = barTop + (ringRadius * 0.45f);
    }
    private int lerpInt(int a, int b, float t) {
        // The step is rounded before a is added, so t = 0 returns a and t = 1 returns b exactly.
        return Math.round((b - a) * t) + a;
    }
    /**
     * Blends each ARGB channel linearly between neighboring stops. E.g. 7 stops and fraction 0.25
     * give scaled 1.5, index 1 and sub-fraction 0.5, i.e. halfway between stops 1 and 2. Clamping
     * the ends first also keeps index + 1 in bounds.
     */
    private int interpolateRingColor(int[] colors, float fraction) {
        if (fraction <= 0) return colors[0];
        if (fraction >= 1) return colors[colors.length - 1];

        float scaled = fraction * (colors.length - 1);
        int index = (int) scaled;
        float subFraction = scaled - index;

        int color0 = colors[index];
        int color1 = colors[index + 1];

        return Color.argb(
                lerpInt(Color.alpha(color0), Color.alpha(color1), subFraction),
                lerpInt(Color.red(color0), Color.red(color1), subFraction),
                lerpInt(Color.green(color0), Color.green(color1), subFraction),
                lerpInt(Color.blue(color0), Color.blue(color1), subFraction)
        );
    }
    private boolean inBarBounds(float x, float y) {
        return (x <= barRight && x >= barLeft && y <= barBottom && y >= barTop);
    }
    private boolean inCircle(float x, float y, float radius) {
        // Compares squared distance from the origin with the squared radius; the test is strict,
        // so a point exactly on the radius counts as outside.
        return (x * x + y * y) * Math.PI < radius * Math.PI * radius;
    }
    private boolean inRing(float x, float y, float tOuter, float tInner) {
        // Strict annulus test on squared distances, between the stroke's inner and outer edges.
        double centerRadius = (x * x + y * y) * Math.PI;
        return centerRadius < (tOuter * Math.PI) * tOuter &&
                centerRadius > (tInner * Math.PI) * tInner;
    }
    /**
     * fraction is an x coordinate in the drawing frame, not 0..1. Left of center it blends
     * colors[0] to colors[1] by (x + barRight) / barRight; otherwise it blends colors[1] to
     * colors[2] by x / barRight. With barRight 180, x = -90 lands halfway between black and the
     * middle stop, and x = 180 gives white.
     */
    private int interpolateBarColor(int[] colors, float fraction) {
        int startColor;
        int endColor;
        float localFraction;

        if (fraction < 0) {
            startColor = colors[0];
            endColor = colors[1];
            localFraction = (fraction + barRight) / barRight;
        } else {
            startColor = colors[1];
            endColor = colors[2];
            localFraction = fraction / barRight;
        }

        return Color.argb(
                lerpInt(Color.alpha(startColor), Color.alpha(endColor), localFraction),
                lerpInt(Color.red(startColor), Color.red(endColor), localFraction),
                lerpInt(Color.green(startColor), Color.green(endColor), localFraction),
                lerpInt(Color.blue(startColor), Color.blue(endColor), localFraction)
        );
    }
    @Override
    protected void onDraw(Canvas canvas) {
        // Puts the origin at the horizontal center and 50 px above the vertical center;
        // onTouchEvent subtracts exactly this offset.
        canvas.translate(width / 2, height / 2 - 50);

        // 绘制内部颜色圆
        canvas.drawCircle(0, 0, centerRadius, centerPaint);

        // 绘制内部圆的边框（基于状态）
        if (highlighted || dimmed) {
            // setAlpha changes the paint's color, so the color is saved here and restored
            // afterward to keep the swatch fill unchanged on the next frame.
            int colorCache = centerPaint.getColor();
            centerPaint.setStyle(Paint.Style.STROKE);

            if (highlighted) {
                centerPaint.setAlpha(0xFF);
            } else if (dimmed) {
                centerPaint.setAlpha(0x90);
            }

            canvas.drawCircle(0, 0, centerRadius + centerPaint.getStrokeWidth(),
                    centerPaint);

            // The swatch drawn at the start of onDraw needs the paint back in FILL style.
            centerPaint.setStyle(Paint.Style.FILL);
            centerPaint.setColor(colorCache);
        }

        // 绘制主色环
        canvas.drawOval(new RectF(-ringRadius, -ringRadius, ringRadius, ringRadius),
                ringPaint);

        // The middle stop follows the swatch only during a ring drag, so during a bar drag the
        // gradient does not shift under the finger.
        if (inRing) {
            barColors[1] = centerPaint.getColor();
        }

        // 创建渐变条的线性渐变（LinearGradient）
        shader = new LinearGradient(barLeft, 0, barRight, 0,
                barColors, null, Shader.TileMode.MIRROR);
        // Rebuilt every frame because barColors[1] may have changed; the gradient's ends match the
        // bar's x extent.
        barPaint.setShader(shader);

        canvas.drawRect(barLeft, barTop, barRight, barBottom, barPaint);

        super.onDraw(canvas);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(width, height);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Maps the event into the drawing frame set up by onDraw.
        float x = event.getX() - (width / 2);
        float y = event.getY() - (height / 2) + 50;
        boolean insideColorRing = inRing(x, y,
                                         ringRadius + (ringPaint.getStrokeWidth() / 2),
                                         ringRadius - (ringPaint.getStrokeWidth() / 2));
        boolean insideColorCircle = inCircle(x, y, centerRadius);
        boolean insideColorBar = this.inBarBounds(x, y);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // DOWN records the region where the gesture started and falls through to the MOVE
                // handling, so the first touch already picks a color.
                inRing = insideColorRing;
                inBar = insideColorBar;
                highlighted = insideColorCircle;
            case MotionEvent.ACTION_MOVE:
                // A region drives the color only if the gesture started there and the pointer is
                // still inside it; otherwise no color changes.
                if (inRing && insideColorRing) {
                    // atan2 on screen coordinates, with y growing downward, increases clockwise; a
                    // touch straight below center gives π/2, so the fraction is 0.25. Negative
                    // angles, from touches above the axis, are shifted into 0..1.
                    float angleFraction = (float) ((float) Math.atan2(y, x) / (2 * Math.PI));
                    if (angleFraction < 0) {
                        angleFraction += 1; // 确保角度在 0 到 1 之间
                    }
                    centerPaint.setColor(interpolateRingColor(sweepColors, angleFraction));
                    Log.v(logTag, "色环内, 坐标: " + x + ',' + y);
                } else if (inBar && insideColorBar) {
                    // Passes the raw x as the blend position.
                    centerPaint.setColor(interpolateBarColor(barColors, x));
                }
                Log.v(logTag, "[MOVE] 高亮: " + highlighted + "微亮: " + dimmed + " 中心: " + insideColorCircle);
                // The outline exists only after a DOWN inside the swatch: the pointer inside the
                // swatch means highlighted, leaving it means dimmed, and returning highlights it
                // again.
                if ((highlighted && insideColorCircle) || (dimmed && insideColorCircle)) {
                    highlighted = true;
                    dimmed = false;
                } else if (highlighted || dimmed) {
                    highlighted = false;
                    dimmed = true;
                } else {
                    highlighted = false;
                    dimmed = false;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // UP clears all gesture flags and redraws without the outline.
                if (inRing) {
                    inRing = false;
                }
                if (inBar) {
                    inBar = false;
                }
                if (highlighted) {
                    highlighted = false;
                }
                if (dimmed) {
                    dimmed = false;
                }
                invalidate();
                break;
            default:
                break;
        }

        // The listener is called only when a listener is set and the pointer is in a hit region,
        // UP events included. The method returns true in every case, so the view keeps receiving
        // the gesture.
        if (!(insideColorRing ||
              insideColorCircle ||
              insideColorBar) ||
            listener == null) {
            return true;
        }
        listener.onColorChanged(centerPaint.getColor());

        return true;
    }
}
