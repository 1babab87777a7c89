/*
 * Lays out PinchBombFragment's views from the ground view's measured size. It reveals the ground
 * and anchors barrelOrigin so the first image sits centered with its bottom at 95% of the ground
 * height. It then moves each ground layout there and centers the barrel 5 dp lower.
 */
package com.ws.up.ui.frags.games;

import android.graphics.Point;
import android.view.View;
import android.widget.RelativeLayout;

import com.ws.up.ui.config.UiHelper;

class LayoutPositionTask implements Runnable
{
	final PinchBombFragment parent;
	LayoutPositionTask(PinchBombFragment parent)
	{
		this.parent = parent;
	}
	
	@Override
	public void run()
	{
		if(parent.dengGround.getVisibility() == View.INVISIBLE)
			parent.dengGround.setVisibility(View.VISIBLE);
		parent.barrelOrigin = new Point((parent.dengGround.getWidth() / 2) - (parent.dengImages[0].getWidth() / 2), (int)(parent.dengGround.getHeight() * 0.95 - parent.dengImages[0].getHeight()));
		Point p = UiHelper.getScreenSize();
		for(RelativeLayout layout : parent.dengGroundLayouts)
		{
			layout.setX(parent.barrelOrigin.x);
			layout.setY(parent.barrelOrigin.y);
		}
		parent.barrelView.setX((parent.dengGround.getWidth() / 2) - (parent.barrelView.getWidth() / 2));		
		parent.barrelView.setY((int)(parent.dengGround.getHeight() * 0.95 - parent.barrelView.getHeight() + UiHelper.dpToPx(5.0)));
		
		// On a 1016 px wide screen, these place the board centers at 148 px and 876 px.
		parent.hitsBoard.setX(p.x * 74 / 508 - parent.hitsBoard.getWidth() / 2);
		parent.timeBoard.setX(p.x * 438 / 508 - parent.timeBoard.getWidth() / 2);
	}
}
