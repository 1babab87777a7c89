/*
 * Reveals the dial and places it over the background image. The dial is centered horizontally, and
 * its bottom plus its bottom padding sits at 745.456 / 898 of the background height, about 83%.
 */
package com.ws.up.ui.frags.games;

import android.view.View;

class RoarLayoutTask implements Runnable
{
	final RoarFragment parent;
	
	RoarLayoutTask(RoarFragment parent)
	{
		this.parent = parent;
	}
	
	@Override
	public void run()
	{
		if(parent.dialLayout.getVisibility() == View.INVISIBLE)
			parent.dialLayout.setVisibility(View.VISIBLE);
		final View view = parent.backgroundImage;
		float leftMargin = 0, bottomMargin = 0; 
		leftMargin = view.getX() + parent.backgroundImage.getWidth() / 2 - parent.dialLayout.getWidth() / 2;
		bottomMargin = view.getY() + (float)parent.backgroundImage.getHeight() * 745.456F / (float)898 - parent.dialLayout.getHeight() - parent.dialLayout.getPaddingBottom();
		parent.dialLayout.setX(leftMargin);
		parent.dialLayout.setY(bottomMargin);
	}
}
