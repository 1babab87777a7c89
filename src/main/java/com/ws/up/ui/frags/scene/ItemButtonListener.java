/*
 * Handles the edit and delete buttons on a breath grid cell, telling them apart by view id.
 */
package com.ws.up.ui.frags.scene;

import android.view.View;

import com.ws.up.R;
import com.ws.up.frame.CoreData;
import com.ws.up.ui.config.UiHelper;

class ItemButtonListener implements View.OnClickListener {
	
	final BreathFragment.BreathAdapter adapter;
	final int position;
	
	ItemButtonListener(final BreathFragment.BreathAdapter adapter, final int position) {
		this.adapter = adapter;
		this.position = position;
	}
	
	@Override
	public void onClick(View v) {

		UiHelper.ViewAnimator.playDefault(v).start();
		
		int id = v.getId();
		
		if (id == R.id.edit) {
			// Hands the cell's breath to the editor before opening it.
			BreathEditFragment.setBreathToEdit(BreathFragment.breaths.get(position));
			UiHelper.openFragment(20);
		}
		
		else if (id == R.id.delete) {
			// Removes the entry from the saved custom list, then rebuilds both static lists and
			// refreshes the grid so positions stay aligned with commands.
			CoreData.getInstance().uiConfig.customedBreaths.remove(adapter.fragment.breaths.get(position));
			adapter.fragment.loadBreaths();
			adapter.fragment.adapter.notifyDataSetChanged();
			adapter.fragment.setActivityFlag(true);
		}
	}
}
