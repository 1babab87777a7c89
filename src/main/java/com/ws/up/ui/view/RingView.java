/*
 * Draws a white disc with a border of strokeColor, inset by strokeWidth, plus a filled inner oval
 * of innerCircleColor whose size is innerScale of the view's width and height and which sits at
 * its centre. setInnerCircleColor changes the inner fill and requests a redraw.
 */
package com.ws.up.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class RingView extends View {
	private RectF innerBounds, outerBounds;
	private Paint paint;
	private int strokeColor = Color.LTGRAY;
	private int strokeWidth = 2;
	private float innerScale = 0.7f;
	private int innerCircleColor = Color.RED;

	public RingView(Context context) {
		super(context);
		innerBounds = new RectF();
		outerBounds = new RectF();
		initPaint();
	}

	private void initPaint() {
		paint = new Paint();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Calculate the available dimensions:
		int width = getWidth();
		int height = getHeight();
		// A stroke is drawn centred on its path, so insetting the bounds by the full stroke width
		// keeps the border inside the view.
		outerBounds.set(strokeWidth, strokeWidth, width - strokeWidth, height - strokeWidth);

		// First, fill the ring with white color:
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawArc(outerBounds, 0, 360, false, paint);
		
		// Second, draw the border:
		paint.setColor(strokeColor);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawArc(outerBounds, 0, 360, false, paint);

		// Third, draw the state color inner circle. 

		// Set the paint for the inner circle:
		paint.setColor(innerCircleColor);
		paint.setStyle(Paint.Style.FILL);
		
		// With a width of 100 and an innerScale of 0.7, left = 50 - 35 = 15 and right = 50 + 35 =
		// 85; width/2 is integer division, so an odd size such as 101 centres on 50.
		innerBounds.set(width/2 - width * innerScale/2.0f, height/2 - height * innerScale/2.0f,
				width/2 + width *innerScale/2.0f, height/2 + height *innerScale/2.0f);
				
		canvas.drawArc(innerBounds, 0, 360, false, paint);

	}
	
    public void setInnerCircleColor(int color) {
      innerCircleColor = color;
      // invalidate schedules onDraw, so the new colour appears on the next frame.
      invalidate();
    }
    
}
