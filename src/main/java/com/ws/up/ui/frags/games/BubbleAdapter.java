package com.ws.up.ui.frags.games;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Serves the 16 bubble views that RoarFragment inflates once, so convertView is never reused.
 */
class BubbleAdapter extends BaseAdapter
{
	final RoarFragment parent;

	BubbleAdapter(RoarFragment parent)
	{
		this.parent = parent;
	}

	@Override
	public int getCount()
	{
		return parent.bubbleViews.length;
	}

	@Override
	public Object getItem(int position)
	{
		return parent.bubbleViews[position];
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup container)
	{
		return parent.bubbleViews[position];
	}
}
