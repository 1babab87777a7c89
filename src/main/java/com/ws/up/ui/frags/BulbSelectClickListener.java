/*
 * Handles the four bottom buttons: each press animates, applies its row action, rebuilds the first
 * group from the selected rows unless it was quit, and closes the activity.
 */
package com.ws.up.ui.frags;

import android.view.View;

import com.ws.up.R;
import com.ws.up.frame.CoreData;
import com.ws.up.ui.config.UiHelper;

class BulbSelectClickListener implements View.OnClickListener {
    final BulbSelectFragment fragment;

    BulbSelectClickListener(BulbSelectFragment owner) {
        fragment = owner;
    }

    @Override
    public void onClick(View v) {
        UiHelper.ViewAnimator.playDefault(v).start();
        int id = v.getId();
        if (id == R.id.connect_all) {
            fragment.selectAll();
        } else if (id == R.id.disconnect_all) {
            fragment.clearSelection();
        } else if (id == R.id.connect_selected) {
            fragment.connectSelected();
        }
        // For disconnect_all the rows were just cleared, so the join leaves the first group empty
        // and the toast is skipped.
        if (id != R.id.quit) {
            // Join the group to this
            fragment.joinSelection(); // drop others.
            if (CoreData.getFirstGroup().getItemCount() > 0) {
                UiHelper.showToast(R.string.connecting, false);
            }
        }
        // Every button, quit included, ends with fragment.getActivity().finish().
        fragment.getActivity().finish();
    }
}
