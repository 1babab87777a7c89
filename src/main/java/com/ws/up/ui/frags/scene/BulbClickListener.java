/*
 * Handles a tap on one bulb row in the group edit list by playing the click animation, flipping
 * that row's selection flag and swapping the icon to match.
 */
package com.ws.up.ui.frags.scene;

import android.view.View;
import android.widget.ImageView;

import com.ws.up.R;
import com.ws.up.ui.config.UiHelper;

class BulbClickListener implements View.OnClickListener {

    final ImageView bulbIcon;

    final GroupEditFragment.BulbItem item;

    final GroupEditFragment.BulbListAdapter adapter;

    BulbClickListener(GroupEditFragment.BulbListAdapter adapter, ImageView bulbIcon,
            GroupEditFragment.BulbItem item) {
        this.adapter = adapter;

        this.bulbIcon = bulbIcon;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        UiHelper.ViewAnimator.playDefault(bulbIcon).start();

        // This is the same object the edit screen's list holds, so saving sees this flag.
        item.selected = !item.selected;
        bulbIcon.setImageResource(item.selected ? R.drawable.bulb_on : R.drawable.bulb_off);

    }
}
