/*
 * Applies the breath in a tapped grid cell: it animates the cell's inner layout and queues an
 * ApplyBreathTask, which reads this listener's position.
 */
package com.ws.up.ui.frags.scene;

import android.util.Log;
import android.view.View;

import com.ws.up.R;
import com.ws.up.ui.config.UiHelper;
import com.ws.utils.TaskPool;

class ItemClickListener implements View.OnClickListener {
	
	final BreathFragment.BreathAdapter adapter;
	final int position;
	
	ItemClickListener(final BreathFragment.BreathAdapter adapter, final int position) {
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		
		UiHelper.ViewAnimator.playDefault(v.findViewById(R.id.rlViews)).start();
		
		Log.i(BreathFragment.TAG, "Pressed breath: " + position);
		// The send is posted to TaskPool's queue instead of running inside the click handler.
		TaskPool.getQueue().post(new ApplyBreathTask(this));
	}
}
