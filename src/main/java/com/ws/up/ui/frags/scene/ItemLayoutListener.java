/*
 * Sizes a breath grid cell once its first layout is known. It fixes the icon width, derives the
 * icon height from the shared cell width, then sizes the dividers and shows or hides them by grid
 * position.
 */
package com.ws.up.ui.frags.scene;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ws.up.R;
import com.ws.up.ui.config.UiHelper;

class ItemLayoutListener implements View.OnLayoutChangeListener {
	
	final BreathFragment.BreathAdapter adapter;
	final View itemView;
	final int position;
	final ImageView icon;
	
	ItemLayoutListener(final BreathFragment.BreathAdapter adapter, final View itemView,
		final int position, final ImageView icon) {
		this.adapter = adapter;
		this.itemView = itemView;
		this.position = position;
		this.icon = icon;
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right,
		int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		
		// Removing itself first makes the adjustment run once per listener; getView adds a fresh
		// one on each bind.
		itemView.removeOnLayoutChangeListener(this);
		
		Log.i(BreathFragment.TAG, "Adjust view old "+ position + "w: " + v.getWidth()+ ",h:" + v.getHeight());
		
		View temp = icon;
		Log.i(BreathFragment.TAG, "Adjust view " + position + "w: " + temp.getWidth() + ",h:" + temp.getHeight());
		    	
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) temp.getLayoutParams();
		lp.width = temp.getWidth();
		
		// The first cell laid out sets the shared width, capped at a third of the screen; a 1080
		// screen and a 400 icon give 360.
		if (BreathFragment.cellWidth == 0) {
			BreathFragment.cellWidth = temp.getWidth();
			
			if (BreathFragment.cellWidth > adapter.fragment.screenWidth/3) {
				BreathFragment.cellWidth = adapter.fragment.screenWidth/3;
			}
		}
		
		// Height is 0.75 of the smaller of icon width and cellWidth; width 400 with cellWidth 360
		// gives 270.
		if (temp.getWidth() > BreathFragment.cellWidth) {
			lp.height = (int)(BreathFragment.cellWidth*0.75);
		}
		else {
			lp.height = (int)((temp.getWidth()*0.75));
		}
		
		temp.setLayoutParams(lp);
		
	    View left_divider = itemView.findViewById(R.id.vl);
	    View ce = itemView.findViewById(R.id.vb);
	    
	    // The left divider is 1dp wide and 1.55 times the icon height, so a height of 270 gives
	    // 418.
	    int y = (int)(lp.height*1.55);
	    
	    RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(
	        UiHelper.dpToPxRounded(1), y);
	    llp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
	    left_divider.setLayoutParams(llp);
	    
	    //Adjust left divider
	    if (position%3 == 0) {
	        left_divider.setVisibility(View.INVISIBLE);
	    }
	    else {
	    	left_divider.setVisibility(View.VISIBLE);
	    }
	    
	    //Hide bottom divider on the last row
	    int count = adapter.getCount()%3;
	    if (count == 0) count = 3; 
	    if (position >= adapter.getCount() - count) {
	    	ce.setVisibility(View.INVISIBLE);
	    }
	    else {
	    	ce.setVisibility(View.VISIBLE);
	    }
	}
}
