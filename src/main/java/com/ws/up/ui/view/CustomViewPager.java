/*
 * A ViewPager whose content offset can be frozen: while canScroll is false every scrollTo call is
 * dropped, so no movement routed through scrollTo takes effect.
 */
package com.ws.up.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class CustomViewPager extends ViewPager {

	private boolean canScroll = true;

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void scrollTo(int x, int y) {
		if (canScroll){
			super.scrollTo(x, y);
		}
	}

	public void setCanScroll(boolean scrollEnable){
		this.canScroll    = scrollEnable;
	}
	
	@Override
	public void setCurrentItem(int arg0) {
		super.setCurrentItem(arg0);
	}
}
