/*
 * Lets the player drag one bomb slot of the pinch game and fling it at the monkey. On press it
 * records the time, the touch point and an aiming window taken from the ground and monkey views,
 * and starts the game. While the finger moves, the slot's layout follows it. On release it turns
 * the drag into a direction and a speed, and decides from the direction whether the fling lands
 * inside the window. It then animates the slot toward a hit point or off the screen. Release reads
 * downPoint and downTime, so it relies on an earlier press event.
 */
package com.ws.up.ui.frags.games;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.ws.up.ui.config.UiHelper;
import com.ws.utils.ByteUtil;

class BarrelTouchListener implements View.OnTouchListener {
    final PinchBombFragment owner;
    /**
     * Index into the owner's parallel arrays dengGroundLayouts, dengImages and dengWeibaImages.
     */
    final int slotIndex;
    private long downTime;
    private Point downPoint;
    private Point upPoint;
    private Point dragDelta;
    /**
     * rangeY is ground height minus monkey height, and rangeX is the monkey's width; both are set
     * on press and give the aiming window's angles.
     */
    double rangeY, rangeX;
    private double minAngle;
    private double maxAngle;
    /**
     * Screen position of dengGround in dp, refreshed on each press; moves subtract it to turn raw
     * touch points into ground-relative ones.
     */
    private int downLocation[];

    BarrelTouchListener(PinchBombFragment owner, int slotIndex) {
        this.owner = owner;
        this.slotIndex = slotIndex;
        this.downTime = 0;
        this.downLocation = new int[]{0, 0};
    }

    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        v.performClick();
        final ByteUtil.HitFlag hitFlag = new ByteUtil.HitFlag(false);
        // A new listener and flag are built for every event, but only the one made on release is
        // attached to an animation, which then reads the flag set below.
        BombAnimatorListener listener = new BombAnimatorListener(this, hitFlag, v);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.downTime = System.currentTimeMillis();
                // Raw screen coordinates are turned into dp, so the drag distance and speed on
                // release are in dp.
                this.downPoint = new Point((int) UiHelper.pxToDp(event.getRawX()), (int) UiHelper.pxToDp(event.getRawY()));
                this.owner.dengGround.getLocationOnScreen(this.downLocation);
                this.downLocation[0] = (int) UiHelper.pxToDp(this.downLocation[0]);
                this.downLocation[1] = (int) UiHelper.pxToDp(this.downLocation[1]);
                // Origin that BombAnimatorListener moves the slot back to: centred horizontally,
                // bottom edge at 95% of the ground height; a 400x800 ground with a 100x100 view
                // gives (150, 660).
                this.owner.barrelOrigin = new Point(this.owner.dengGround.getWidth() / 2 - v.getWidth() / 2, (int) (0.95 * this.owner.dengGround.getHeight() - v.getHeight()));
                this.rangeY = this.owner.dengGround.getHeight() - this.owner.monkeyView.getHeight();
                this.rangeX = this.owner.monkeyView.getWidth();
                // The window is symmetric about straight up (π/2); rangeY=600 and rangeX=200 give
                // min=atan2(600,100)≈1.41 rad and max=atan2(600,-100)≈1.74 rad.
                this.minAngle = Math.atan2(this.rangeY, this.rangeX / 2);
                this.maxAngle = Math.atan2(this.rangeY, -this.rangeX / 2);
                this.owner.startGame();
                break;
            case MotionEvent.ACTION_MOVE:
                // dp→px round trip less the ground's offset, then minus half the image width, so
                // the image's centre sits under the finger.
                this.owner.dengGroundLayouts[this.slotIndex].setX(((int) UiHelper.dpToPx(UiHelper.pxToDp(event.getRawX()) - this.downLocation[0])) - (this.owner.dengImages[this.slotIndex].getWidth() / 2));
                this.owner.dengGroundLayouts[this.slotIndex].setY(((int) UiHelper.dpToPx(UiHelper.pxToDp(event.getRawY()) - this.downLocation[1])) - (this.owner.dengImages[this.slotIndex].getHeight() / 2));
                if (this.owner.showHint)
                    this.owner.dengWeibaImages[this.slotIndex].setVisibility(View.VISIBLE);
                break;
            case MotionEvent.ACTION_UP:
                this.upPoint = new Point((int) UiHelper.pxToDp(event.getRawX()), (int) UiHelper.pxToDp(event.getRawY()));
                this.dragDelta = new Point(this.upPoint.x - this.downPoint.x, this.upPoint.y - this.downPoint.y);
                // Screen y grows downward, so a downward drag is mirrored and every fling counts
                // as upward.
                if (0 < this.dragDelta.y) this.dragDelta.y = -this.dragDelta.y;
                double d = Math.pow((Math.pow(this.dragDelta.x, 2) + Math.pow(this.dragDelta.y, 2)), 0.5);
                long delta_t = System.currentTimeMillis() - this.downTime;
                Point screenSize = UiHelper.getScreenSize();
                // Speed in dp per millisecond, raised to at least 0.8: 40 dp in 100 ms gives 0.4,
                // which becomes 0.8.
                double v_slide = (d / delta_t);
                v_slide = v_slide < 0.8 ? 0.8 : v_slide;
                hitFlag.hit = false;
                // With dy ≤ 0 this angle is measured counterclockwise from the right, so an upward
                // fling is near π/2; despite the name it holds an angle, not a cosine.
                double cos_slide = Math.atan2(-this.dragDelta.y, this.dragDelta.x);
                if (this.minAngle <= cos_slide && cos_slide <= this.maxAngle)
                    hitFlag.hit = true;
                cos_slide = 0 < cos_slide ? cos_slide : -cos_slide;
                double T = Math.pow((Math.pow(screenSize.x, 2) + Math.pow(screenSize.y, 2)), 0.5);
                double w = this.owner.dengGround.getHeight() * 0.5 - this.owner.monkeyView.getHeight();
                // Hit target as a translation: x follows the fling angle over the
                // ground-minus-monkey height, and y is minus w, where w is half the ground height
                // less the monkey height.
                Point hitPoint = new Point((int) ((this.owner.dengGround.getHeight() - this.owner.monkeyView.getHeight()) * Math.cos(cos_slide)), (int) (-w));
                // Path length along the fling direction, found from the vertical gap divided by
                // the sine of the angle.
                double S = Math.abs((this.upPoint.y - hitPoint.y) / Math.sin(cos_slide));
                double T2 = Math.pow((Math.pow(screenSize.x, 2) + Math.pow(screenSize.y, 2)), 0.5);
                if (!hitFlag.hit) {
                    // On a miss the slot heads one screen diagonal away from the press point along
                    // the fling, so it leaves the screen, and that diagonal becomes the path
                    // length.
                    hitPoint = new Point((int) (this.downPoint.x + Math.cos(cos_slide) * T2), (int) (this.downPoint.y - Math.sin(cos_slide) * T2));
                    S = T;
                }
                S = UiHelper.pxToDp(S);
                // Milliseconds = dp / (dp per ms); S=900 dp at 1.5 gives 600 ms.
                long duration = (long) (S / v_slide);
                this.owner.dengGroundLayouts[this.slotIndex].animate().setInterpolator(new LinearInterpolator2(this))
                        .translationX(hitPoint.x).translationY(hitPoint.y)
                        .setDuration(duration).setListener(listener).start();
                break;
            default:
                break;
        }
        // Consuming every event keeps the move and release events coming to this listener.
        return true;
    }
}
