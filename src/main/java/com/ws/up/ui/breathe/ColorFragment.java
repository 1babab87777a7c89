/*
 * Drives a light-control screen with two layouts: a panel of seven preset buttons and two sliders,
 * and a bubble screen of tinted bubbles. A mode flag decides whether the presets and sliders
 * describe a hue-and-brightness color or a warm-proportion-and-brightness white. Button and slider
 * handlers write the chosen values into fields and call sendColorUpdate, which posts a send for
 * the current mode to the task pool. In bubble mode a repeating ticker on the task pool hops to
 * the UI thread, moves and shows bubbles, and each shown or tapped bubble sends its own hue.
 * onCreateView binds the view fields every other handler uses, and onResume and onPause attach and
 * detach the bubbles and the ticker.
 */
package com.ws.up.ui.breathe;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ws.up.R;
import com.ws.up.config.SysConfig;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.slaves.StandardSlave;
import com.ws.up.ui.config.UiHelper;
import com.ws.up.ui.frags.BaseFragment;
import com.ws.up.ui.view.CustomSeekBar;
import com.ws.utils.ColorUtil;
import com.ws.utils.TaskPool;
import com.ws.utils.Util;

public class ColorFragment extends BaseFragment {

    private final static String TAG = ColorFragment.class.getSimpleName();

    /**
     * Parallel seven-entry tables indexed by preset button position: the item views come from
     * bubbleViewIds, the color-mode swatch and label from colorValues and colorNameIds, and the
     * white-mode swatch and label from dimColors and whiteNameIds.
     */
    private final static int[] bubbleViewIds = new int[] {
        R.id.bt1, R.id.bt2, R.id.bt3, R.id.bt4,
        R.id.bt5, R.id.bt6, R.id.bt7
    };

    private final static int[] colorValues = new int[]{
        0xFFFF7E52, 0xFF8686FF, 0xFFFFD200,
        0xFF3BD142, 0xFF52CDEC, 0xFFD666FF, 0xFFFF5C5C
    };
    private final static int[] colorNameIds = new int[] {
        R.string.dining,         R.string.resting,     R.string.reading,
        R.string.relaxing,       R.string.romantic,    R.string.emotional,  R.string.sport
    };
    private final static int[] dimColors = new int[] {
        0xFFFF9E01, 0xFFFFAD29, 0xFFFFBC51,
        0xFFFFC66B, 0xFFFFFFFF, 0xFFEBEBEB, 0xFFCFCFCF
    };
    private final static int[] whiteNameIds = new int[] {
        R.string.sun_set,      R.string.sun_light,    R.string.candle_light,
        R.string.hypnotic,     R.string.pure_white,   R.string.moon_light, R.string.afternoon
    };
    /**
     * Row 0 holds each white preset's warm proportion and row 1 its brightness, indexed by button
     * position; preset 3, for example, gives warmProp 0.5 and cwBrightness 1.
     */
    private final static double[][] whiteDefaults = new double[][] {
        {0.0, 0.0, 0.0, 0.5, 1.0, 1.0, 1.0}, // Warm
        {0.4, 0.5, 1, 1, 1, 0.7, 0.4}, // CW
    };

    /**
     * Static, so the bubble-screen choice and the night-button press count outlive this fragment
     * instance and are shared with any new one.
     */
    private static boolean bubbleMode = false;
    private static int toggleCount = 0;


    /**
     * Sized from the screen height in dp: 720 dp gives 720 / 60 * 2 * 1.5 = 36 slots. createBubble
     * fills slots lazily, and because the array is static, bubbles built once are reused by later
     * instances.
     */
    static ImageView bubbleViews[] = new ImageView[(int) (UiHelper.getScreenSizeDp().y / 60 * 2.0F * 1.5)];

    private ImageView colorItemViews[] = new ImageView[7];
    private ImageView selectionViews[] = new ImageView[7];
    private TextView colorItemTexts[] = new TextView[7];

    private boolean colorMode = false;

    /**
     * The selection marker currently shown; it is hidden before another is shown and whenever
     * updateMode runs.
     */
    private ImageView selectedView = null;

    /**
     * hue, saturation and brightness feed sendRgbColor in color mode, while warmProp and
     * cwBrightness feed sendWarmColor in white mode; all hold 0..1 slider positions.
     */
    private double hue;
    private double saturation;
    private double brightness;
    private double cwBrightness;
    private double warmProp;

    /**
     * Checked by sendColorUpdate so that unforced slider updates are not all sent.
     */
    private Util.RateGate throttle = new Util.RateGate(200L);

    int bubbleCursor = 0;

    /**
     * Ticker phase: advanced once per tick, wrapped from 10 back to 0, and reset to 0 by
     * showBubble.
     */
    int currentIndex = 0;
    // read and advanced by IconAnimator
    int step;
    int bubbleIndex;

    private ImageView takeCamButton;
    private ImageView colorModeIcon;
    private TextView colorModeLabel;
    private CustomSeekBar colorLevelBar;
    private CustomSeekBar grayLevelBar;
    private ImageView bubbleModeButton;
    private ImageView exitBubbleButton;
    RelativeLayout bubbleGround;
    private RelativeLayout bubbleModeViews;
    private LinearLayout rootLayout;
    private ImageView bubbleBg;

    /**
     * Used only for the ticker's position offsets; a 720 dp screen height gives 12 * 1.5 * 1.4 =
     * 25.2.
     */
    float bubbleSize = (float)((UiHelper.getScreenSizeDp().y / 60) * 1.5F * 1.4F);

    /**
     * Swaps which layout is visible. The ticker is removed before it is rescheduled, so a repeat
     * call does not stack a second schedule; leaving bubble mode only removes it.
     */
    private void updateBubbleVisibility() {
        if (bubbleMode) {
            rootLayout.setVisibility(View.INVISIBLE);
            bubbleGround.setVisibility(View.VISIBLE);
            bubbleModeViews.setVisibility(View.VISIBLE);
            TaskPool.getQueue().remove(animationTicker);
            TaskPool.getQueue().schedule(animationTicker, 300L, 340L);
            bubbleBg.setVisibility(View.VISIBLE);

        } else {
            rootLayout.setVisibility(View.VISIBLE);
            bubbleGround.setVisibility(View.INVISIBLE);
            bubbleModeViews.setVisibility(View.INVISIBLE);
            TaskPool.getQueue().remove(animationTicker);
            bubbleBg.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Each lambda captures its own item view for the bounce, while the preset position comes from
     * the clicked view's tag, set in onCreateView.
     */
    private void bindItemClicks() {
        for (ImageView itemView : colorItemViews) {
            itemView.setOnClickListener(v -> onColorItemSelected(itemView, v));
        }
    }

    /**
     * Reapplies the layout choice and reattaches the bubbles that onPause removed.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateBubbleVisibility();
        refreshBubbles();
    }

    @Override
    public void onPause() {
        super.onPause();
        clearBubbles();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_color_frag, container, false);
        colorModeLabel = (TextView) view.findViewById(R.id.tvColorMode);
        takeCamButton = (ImageView) view.findViewById(R.id.ivTakeCamColor);
        colorModeIcon = (ImageView) view.findViewById(R.id.ivColorMode);
        colorLevelBar = (CustomSeekBar) view.findViewById(R.id.csColorLevel);
        grayLevelBar = (CustomSeekBar) view.findViewById(R.id.csGrayLevel);
        bubbleModeButton = (ImageView) view.findViewById(R.id.ivBubbleMode);
        bubbleModeViews = (RelativeLayout) view.findViewById(R.id.rlBubbleModeViews);
        exitBubbleButton = (ImageView) view.findViewById(R.id.ivExitBubbleMode);
        bubbleGround = (RelativeLayout) view.findViewById(R.id.rlBubbleGround);
        rootLayout = (LinearLayout) view.findViewById(R.id.llRoot);
        bubbleBg = (ImageView) view.findViewById(R.id.ivBubbleBg);
        view.findViewById(R.id.ivNightMode).setOnClickListener(this::onNightMode);
        takeCamButton.setOnClickListener(ColorFragment::resetBubbleColor);
        colorModeIcon.setOnClickListener(this::onModeToggle);

        bubbleModeButton.setOnClickListener(this::onBubbleToggle);
        exitBubbleButton.setOnClickListener(this::onExitBubble);

        colorLevelBar.setOnPositionChangedListener(this::setColorLevel);
        grayLevelBar.setOnPositionChangedListener(this::setGrayLevel);
        // Posted rather than called directly, so it runs after this method returns.
        grayLevelBar.post(this::resetGrayLevel);


        // Each of the seven included item layouts holds a swatch, a selection marker and a label
        // under shared child ids; the swatch's tag stores its position for onColorItemSelected.
        for (int i = 0; i < bubbleViewIds.length; i++) {
            colorItemViews[i] = (ImageView) view.findViewById(bubbleViewIds[i]).findViewById(R.id.view);
            selectionViews[i] = (ImageView) view.findViewById(bubbleViewIds[i]).findViewById(R.id.ivSelection);
            colorItemViews[i].setTag(i);
            colorItemTexts[i] = (TextView) view.findViewById(bubbleViewIds[i]).findViewById(R.id.text);
        }
        bindItemClicks();

        // Channel 1 starts in white mode and leaves bubbleMode untouched, so it keeps any earlier
        // value; any other channel turns bubble mode on.
        if (SysConfig.UpdateInfo.channelIndex == 1) {
            colorMode = false;
        } else {
            bubbleMode = true;
        }

        // updateMode needs the item arrays filled above, and updateBubbleVisibility needs the
        // layout fields.
        updateMode(colorMode);
        updateBubbleVisibility();


        // The slider-backed brightness values start at full, while hue and warmProp keep their
        // default of zero.
        saturation = 1.0F;
        brightness = 1.0F;
        cwBrightness = 1.0F;
        return view;
    }

    private void refreshBubbles() {
       drawAllBubbles();
    }

    /**
     * Detaches every bubble and stops the ticker; the ImageViews stay in bubbleViews so they can
     * be reused.
     */
    private void clearBubbles() {
        bubbleGround.removeAllViews();
        TaskPool.getQueue().remove(animationTicker);
    }

    /**
     * Each tick handles one step of a ten-step cycle. Steps 0 and 1 slide bubble 0 or 1 from y 0
     * down to the ground height over 6 s. Steps 2 to 6 park bubble currentIndex-2 at an upper-left
     * spot, and steps 7 to 9 park it at a lower-left spot. From step 5 on, bubble currentIndex-5
     * is shown and tapped with hue (index % 14) / 14. At step 7, for instance, bubble 5 moves
     * low-left and bubble 2 is tapped with hue 2/14 ≈ 0.143.
     */
    private Runnable animationTicker = new Runnable() {
        @Override
        public void run() {
            // The pool runs the ticker; the bubbles are moved and animated on the UI thread.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                bubbleGround.post(this);
                return;
            }
            if (bubbleViews == null)
                return;
            if (currentIndex == 10)
                currentIndex = 0;
            if (currentIndex >= 5) {
                ImageView imageView = bubbleViews[currentIndex - 5];
                if (imageView.getVisibility() != View.VISIBLE)
                    imageView.setVisibility(View.VISIBLE);
                animateBubbleTap(((currentIndex - 5) % 14) * 0.07142857142857142857F, bubbleViews[currentIndex - 5]);
            }

            if (currentIndex >= 2 && currentIndex < 7) {
                // (int)bubbleSize * 2 / 2 is just the truncated bubble size; 25.2 gives 25, and
                // the y offset gives 25 / 5 = 5.
                int leftUpRightErrorX = (int)bubbleSize * 2 / 2;
                int leftUpRightErrorY = (int)bubbleSize / 5;
                // A negative y places the bubble above the ground's top edge: for a 1000 px high,
                // 800 px wide ground and size 25, y = -(250 - 5) = -245 and x = -(800 - 25) / 4 =
                // -193.
                int yPosition1 = -(bubbleGround.getHeight() / 4 - leftUpRightErrorY);
                bubbleViews[currentIndex - 2].setX(-(bubbleGround.getWidth() - leftUpRightErrorX) / 4);
                bubbleViews[currentIndex - 2].setY(yPosition1);
            }  else if (currentIndex >= 7) {
                int leftDownErrorX = (int)bubbleSize * 2 / 2;
                int leftDownErrorY = (int)bubbleSize / 5;
                // Lower spot: for a 1000 px ground and size 25, y = 500 - 25 + 5 = 480.
                int yPosition2 = (bubbleGround.getHeight() / 2 - (int)bubbleSize) + leftDownErrorY;
                bubbleViews[currentIndex - 2].setX(-(bubbleGround.getWidth() - leftDownErrorX) / 4);
                bubbleViews[currentIndex - 2].setY(yPosition2);
            } else {
                ValueAnimator animator = ValueAnimator.ofInt(0, bubbleGround.getHeight());
                View view = bubbleViews[currentIndex];
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator a) {
                        view.setY((int) a.getAnimatedValue());
                    }
                });
                animator.setDuration(6000);
                animator.setInterpolator(new LinearInterpolator());
                animator.start();
            }

            currentIndex++;
        }
    };

    /**
     * createBubble builds any missing bubbles and queues each one to be attached to the ground.
     */
    private void drawAllBubbles() {
        for (int i = 0; i < bubbleViews.length; i++) {
            createBubble(i);
        }
    }

    /**
     * Reapplies the preset saved for the current mode, moves both bars to it and posts the send
     * directly, bypassing the throttle in sendColorUpdate. In white mode the values come from
     * whiteDefaults. In color mode the saved color is converted to HSV and its hue divided by 360,
     * so 180 becomes 0.5.
     */
    private void applyColorSelection() {
        double prop, bright;
        float hsb[] = new float[3];
        if (!colorMode) {
            int position = UiHelper.getPrefInt("WhiteColor", "chose");
            prop = whiteDefaults[0][position];
            bright = whiteDefaults[1][position];

            colorLevelBar.setPosition((float)prop);
            grayLevelBar.setPosition((float)bright);
            colorLevelBar.setThumbColor(ColorUtil.lerpColor(0xFFFFF09B, 0xFFFFFFFF, (float)prop));
            grayLevelBar.setThumbColor(ColorUtil.lerpColor(0xFFC0C0C0, 0xFFE8E8E8, (float)bright));
            warmProp = prop;
            cwBrightness = bright;
            TaskPool.getQueue().post(() -> sendWarm(prop, bright));
        } else {
            int position = UiHelper.getPrefInt("Color", "chose");
            ColorUtil.rgbToHsv(ColorUtil.red(colorValues[position]),
                ColorUtil.green(colorValues[position]), ColorUtil.blue(colorValues[position]), hsb);
            float selectedHue = hsb[0] / 360;
            float selectedWhite = hsb[2];
            int colorValue = colorValues[position];
            colorLevelBar.setThumbColor(colorValue);
            colorLevelBar.updatePosition(hsb[0] / 360, false);
            grayLevelBar.updatePosition(hsb[2], false);
            grayLevelBar.setThumbColor(ColorUtil.lerpColor(0xFFC0C0C0, 0xFFE8E8E8, hsb[2]));
            hue = selectedHue;
            saturation = 1;
            brightness = selectedWhite;
            TaskPool.getQueue().post(() -> sendHsv(selectedHue, 1.0F, selectedWhite));
        }
    }


    /**
     * The fields are read when the task pool runs this, not when it is posted, so changes made in
     * between are included.
     */
    final void sendWarmColor() {
        CoreData.getInstance()
            .getFirstGroup()
            .sendAsync(new StandardSlave.RGBCWContext(new Util.ColorPoint(warmProp, cwBrightness)), null);
    }

    final void sendRgbColor() {
        CoreData.getInstance()
            .getFirstGroup()
            .sendAsync(new StandardSlave.RGBCWContext(new Util.UIColor(hue, saturation, brightness)), null);
    }

    final void resetGrayLevel() {
        grayLevelBar.updatePosition(1.0F, false);
    }

    static void turnOff() {
        CoreData.getFirstGroup().sendItem(
            new StandardSlave.OnOffAct(false));
    }

    /**
     * Sends a fixed point, ColorPoint(0, 0) scaled by 0.8 and 0.8, whatever the fields hold.
     */
    static void sendDefaultWhite() {
        CoreData.getFirstGroup()
            .sendItem(new StandardSlave.RGBCWContext(new Util.ColorPoint(0, 0).scaled(0.8, 0.8)));
    }

    /**
     * Pops the view, posts a send of the hue at full saturation and brightness, and hides the
     * bubble below the ground after 126 ms. Ticker steps and user taps both come through here.
     */
    private void animateBubbleTap(float hue, View v) {
        UiHelper.ViewAnimator.play(v, 35,
            new UiHelper.ViewAnimator.AnimatorConfig()
                .setDurationScale(0.618F)
                .setScale(1.168F)).start();
        TaskPool.getQueue().post(() -> sendHue(hue));
        handler.postDelayed(() -> hideBubble(v), 126L);
    }

    /**
     * Position 0 gives the thumb color 0xFFC0C0C0 and position 1 gives 0xFFE8E8E8. The value goes
     * to brightness in color mode and to cwBrightness in white mode.
     */
    private void setGrayLevel(float position, boolean force) {
        int color = ColorUtil.lerpColor(0xFFC0C0C0, 0xFFE8E8E8, position);
        grayLevelBar.setThumbColor(color);
        if (colorMode)
            brightness = position;
        else
            cwBrightness = position;
        sendColorUpdate(force);
    }

    /**
     * Marks the pressed preset and saves it under the current mode's preference key, which
     * applyColorSelection reads later. It then copies the preset's values into the fields and
     * bars.
     */
    private void onColorItemSelected(ImageView view, View v) {
        int position = (int)v.getTag();
        float hsb[] = new float[3];
        UiHelper.bounce(view);
        if (selectedView != null)
            selectedView.setVisibility(View.INVISIBLE);
        selectedView = selectionViews[position];
        selectedView.setVisibility(View.VISIBLE);
        if (colorMode) {
            UiHelper.putPrefInt("Color", "chose", position);
            int colorValue = colorValues[position];
            colorLevelBar.setThumbColor(colorValue);
            ColorUtil.rgbToHsv(ColorUtil.red(colorValue), ColorUtil.green(colorValue), ColorUtil.blue(colorValue), hsb);
            // The hue is divided by 360 to fit the 0..1 bar, and the HSV value drives the
            // brightness bar.
            colorLevelBar.updatePosition(hsb[0] / 360, false);
            grayLevelBar.updatePosition(hsb[2], false);
            grayLevelBar.setThumbColor(ColorUtil.lerpColor(0xFFC0C0C0, 0xFFE8E8E8, hsb[2]));
            hue = hsb[0] / 360;
            saturation = 1;
            brightness = hsb[2];
        } else {
            UiHelper.putPrefInt("WhiteColor", "chose", position);
            warmProp = whiteDefaults[0][position];
            cwBrightness = whiteDefaults[1][position];
            colorLevelBar.updatePosition((float) warmProp, false);
            grayLevelBar.updatePosition((float) cwBrightness, false);
            colorLevelBar.setThumbColor(ColorUtil.lerpColor(0xFFFFF09B, 0xFFFFFFFF, (float)warmProp));
            grayLevelBar.setThumbColor(ColorUtil.lerpColor(0xFFC0C0C0, 0xFFE8E8E8, (float)cwBrightness));
        }
        // Unforced, so the preset is sent only if the throttle lets it pass.
        sendColorUpdate(false);
    }

    private static void sendHue(float hue) {
        CoreData.getFirstGroup().sendAsync(new StandardSlave.RGBCWContext(new Util.UIColor(hue, 1.0, 1.0)), null);
    }

    private static void sendWarm(double prop, double bright) {
        CoreData.getInstance()
            .getFirstGroup()
            .sendAsync(new StandardSlave.RGBCWContext(new Util.ColorPoint(prop, bright)), null);
    }

    private static void sendHsv(float h, float s, float v) {
        CoreData.getInstance()
            .getFirstGroup()
            .sendAsync(new StandardSlave.RGBCWContext(new Util.UIColor(h, s, v)), null);
    }

    /**
     * In color mode the position is the hue and saturation is pinned to 1; in white mode it is the
     * warm proportion.
     */
    private void setColorLevel(float position, boolean force) {
        if (colorMode) {
            int color = ColorUtil.hsvColor(position, 1.0F, 1.0F);
            colorLevelBar.setThumbColor(color);
            hue = position;
            saturation = 1;
        } else {
            int color = ColorUtil.lerpColor(0xFFFFF09B, 0xFFFFFFFF, position);
            colorLevelBar.setThumbColor(color);
            warmProp = position;
        }
        sendColorUpdate(force);
    }


    /**
     * The hue steps by one fourteenth per slot and repeats after 14 slots. s is the hue's distance
     * from 0.4, folded back when it exceeds 0.5, and it raises both saturation and brightness.
     * Slot 6, for example, gives h ≈ 0.429, s ≈ 0.029, saturation ≈ 0.557 and brightness ≈ 0.817.
     */
    private void createBubble(int i) {

        ImageView view;
        float h = (i % 14) * 0.07142857142857142857F;
        float s;

        s = h > 0.4F ? h - 0.4F : 0.4F - h;
        if (s > 0.5)
            s = 0.4F + 0.5F - s;

        Util.UIColor uiColor = new Util.UIColor(h, 0.3 + 0.25 * 1 + s * 0.25, 0.3 * 1 + 0.5 + s * 0.6, 1.0);

        // Bitmaps are built only for empty slots. Later calls rebind the tap and show the existing bubble.
        if (bubbleViews[i] == null) {
            bubbleViews[i] = (ImageView) ImageView.inflate(getActivity().getApplicationContext(), R.layout.bubble_layout, null);
            view = bubbleViews[i];

            Bitmap b2 = BitmapFactory.decodeResource(getResources(), R.drawable.bubbles_0_7);
            int widthDp = UiHelper.dpToPxRounded(56);
            int heightDp = UiHelper.dpToPxRounded(56);
            // A fixed 56 dp square canvas, cleared to transparent before drawing.
            Bitmap bitmap = Bitmap.createBitmap(widthDp, heightDp, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0);

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            canvas.drawBitmap(b2, new Rect(0, 0, b2.getWidth(), b2.getHeight()), new Rect(0, 0, widthDp, heightDp), paint);
            // OVERLAY tints the drawn bubble with the slot color. DST_IN then keeps the result
            // only where the bubble image is opaque, which trims the tint to the bubble's outline.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
            paint.setColor(uiColor.d());
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(new Rect(0, 0, widthDp, heightDp), paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawBitmap(b2, new Rect(0, 0, b2.getWidth(), b2.getHeight()), new Rect(0, 0, widthDp, heightDp), paint);

            view.setImageBitmap(bitmap);

        }
        // Rebound on every call, so a tap sends this slot's hue.
        bubbleViews[i].setOnClickListener(v -> animateBubbleTap(h, v));

        // The bubble is attached later through handler, not inside this loop.
        handler.post(() -> showBubble(i));

    }

    /**
     * Cancels any running view animation, restores alpha and parks the bubble just below the
     * ground, out of sight until the ticker moves it again.
     */
    private void hideBubble(View bubble) {
        bubble.animate().cancel();
        bubble.setAlpha(1.0F);
        bubble.setY(bubbleGround.getHeight() + bubble.getHeight());
    }

    /**
     * The bubble's side is the screen width in dp divided by 4.8, converted to px, so 360 dp gives
     * 75 dp. addView throws for a view that already has a parent, so the ground is emptied first.
     * Each call also restarts the ticker cycle at 0.
     */
    private void showBubble(int i) {

        double scale = UiHelper.getScreenSizeDp().x;
        int s = (int)UiHelper.dpToPx(scale / 4.8);

        if (bubbleViews[i].getParent() != null) {
            bubbleGround.removeAllViews();
        }

        bubbleGround.addView(bubbleViews[i]);
        bubbleViews[i].setLayoutParams(new RelativeLayout.LayoutParams(s, s));
        bubbleViews[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
        bubbleViews[i].setVisibility(View.INVISIBLE);
        currentIndex = 0;

    }

    /**
     * Leaves bubble mode and reapplies the saved preset, because the bubble taps sent hues that
     * replaced it.
     */
    private void onExitBubble(View view) {
        bubbleMode = false;
        if (!bubbleMode)
            applyColorSelection();
        updateBubbleVisibility();
        clearBubbles();
    }

    private void onBubbleToggle(View view) {
        bubbleMode = !bubbleMode;
        updateBubbleVisibility();
        refreshBubbles();
    }

    /**
     * Flips the mode, restyles the panel, then sends the new mode's saved preset.
     */
    private void onModeToggle(View view) {
        UiHelper.bounce(view);
        colorMode = !colorMode;
        updateMode(colorMode);
        applyColorSelection();
    }

    private static void resetBubbleColor(View v) {
        UiHelper.bounce(v);
        UiHelper.openFragment(14);
    }


    /**
     * mutate gives each swatch its own drawable state, so one item's color filter does not tint
     * the others loaded from the same resource.
     */
    private void updateMode(boolean colorMode) {
        if(selectedView != null)
            selectedView.setVisibility(View.INVISIBLE);

        for (int i = 0; i < bubbleViewIds.length; i++) {

            colorItemTexts[i].setText(colorMode ? colorNameIds[i] : whiteNameIds[i]);

            Drawable d = getResources().getDrawable(R.drawable.white_circle);
            assert d != null;
            d.mutate().setColorFilter(colorMode ? colorValues[i] : dimColors[i], PorterDuff.Mode.MULTIPLY);
            colorItemViews[i].setImageDrawable(d);
        }

        if (colorMode) {
            colorLevelBar.setBackgroundImage(R.drawable.strip_color);
            colorLevelBar.setThumbColor(0xFFFF0000);
            colorModeIcon.setImageResource(R.drawable.icon_color_mode);
            colorModeLabel.setText(R.string.white_light);
        } else {
            colorLevelBar.setBackgroundImage(R.drawable.strip_yellow);
            colorLevelBar.setThumbColor(0xFFFFF09B);
            colorModeIcon.setImageResource(R.drawable.icon_color_mode_rgb);
            colorModeLabel.setText(R.string.color_light);
        }
    }

    /**
     * Odd presses force a dim warm setting, warmProp 0.5 and cwBrightness 0.1; toggleCount is
     * static, so the count survives new instances. Even presses on channel 4 move the bars to 0.8
     * and 1 and send the fixed default white. On other channels, even presses turn the group off.
     */
    private void onNightMode(View view) {
        colorMode = false;
        updateMode(colorMode);
        toggleCount++;
        if (toggleCount % 2 == 1) {
            colorLevelBar.updatePosition(0.5F, false);
            grayLevelBar.updatePosition(0.1F, false);
            warmProp = 0.5;
            cwBrightness = 0.1;
            sendColorUpdate(true);
        } else if (SysConfig.UpdateInfo.channelIndex == 4) {
            colorLevelBar.updatePosition(0.8F, false);
            grayLevelBar.updatePosition(1.0F, false);
            warmProp = 0.8;
            cwBrightness = 1;
            TaskPool.getQueue().post(ColorFragment::sendDefaultWhite);
        } else {
            TaskPool.getQueue().post(ColorFragment::turnOff);
        }
    }

    /**
     * Logs all five values, then posts the send for the current mode. force skips the gate;
     * otherwise a call the gate rejects sends nothing and is never retried.
     */
    private void sendColorUpdate(boolean force) {

        Log.i(TAG, "H:" + hue + " ,S:" + saturation + " ,B:" + brightness + ", warmProp:" + warmProp + ", cwBrt:" + cwBrightness);

        if (throttle.tryPass() || force)
            if (colorMode)
                TaskPool.getQueue().post(this::sendRgbColor);
            else
                TaskPool.getQueue().post(this::sendWarmColor);
    }
}
