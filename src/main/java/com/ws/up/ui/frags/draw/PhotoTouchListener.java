/*
 * Lets the user drag the centre marker over the picked image and samples the colour under it. It
 * acts only in picture mode. On down it records the touch point and the marker's size. On move it
 * moves the marker, kept within photoView's bounds, and samples through its own throttle. On up it
 * always samples once.
 */
package com.ws.up.ui.frags.draw;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ws.utils.Util;

class PhotoTouchListener implements View.OnTouchListener
{
    PhotoTouchListener(final DrawPhotoFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // The click is performed on every touch event, in both modes.
        v.performClick();

        if (!owner.cameraMode)
        {
            switch (event.getAction())
            {
            case MotionEvent.ACTION_DOWN:
                // These are the touch position within the marker. Move events subtract them so the
                // marker keeps the same offset under the finger.
                startX = (int) event.getX();
                startY = (int) event.getY();
                Log.d("DrawPhotoActivity",
                        " ACTION_DOWN event "
                                + " tmpX" + startX + " tmpY " + startY);
                viewWidth = v.getWidth();
                viewHeight = v.getHeight();
                Log.d("DrawPhotoActivity", " width " + viewWidth
                        + " height " + viewHeight);
                break;
            case MotionEvent.ACTION_UP:
                Log.d("DrawPhotoActivity", " ACTION_UP event ");
                owner.capturePixelColor();
                break;
            case MotionEvent.ACTION_MOVE:
                // Drag the marker, keeping it inside the photo view
                int left = v.getLeft() + (int) event.getX() - startX;
                int top = v.getTop() + (int) event.getY() - startY;
                final ImageView p = owner.photoView;
                // Clamping keeps the whole marker inside photoView. With photoView right at 1000
                // and the marker 40 wide, left is capped at 960.
                if (left < p.getLeft())
                {
                    left = p.getLeft();
                }
                else if (left > p.getRight() - viewWidth)
                {
                    left = p.getRight() - viewWidth;
                }
                if (top < p.getTop())
                {
                    top = p.getTop();
                }
                else if (top > p.getBottom() - viewHeight)
                {
                    top = p.getBottom() - viewHeight;
                }
                // Moves the marker by laying it out directly at the clamped position, with its
                // recorded size.
                v.layout(left, top, left + viewWidth, top + viewHeight);
                v.postInvalidate();
                // Sampling during a drag is throttled. ACTION_UP samples without the throttle, so
                // the final position is always read.
                if (throttle.tryAcquire())
                {
                    owner.capturePixelColor();
                }
                break;
            default:
                break;
            }
        }
        // Returning true consumes the event, so the marker keeps receiving move and up events
        // after down.
        return true;
    }

    final DrawPhotoFragment owner;

    int startX, startY, viewWidth, viewHeight;

    /**
     * A separate throttle from the fragment's, used only for sampling during drags.
     */
    Util.Throttle throttle = new Util.Throttle(120L);
}
