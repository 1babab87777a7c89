/*
 * Acts on a row's expand, delete, reset and lock controls, choosing by the clicked view's id;
 * access-list clicks only play the press animation. Expand toggles BulbItem.checked and animates
 * the board and icon. Delete removes the device and the item, then shrinks the row until
 * ScaleResetListener refreshes the list. Reset and lock toggles run on the TaskPool queue, and the
 * lock icon is redrawn later through the fragment's handler.
 */
package com.ws.up.ui.frags;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.ImageView;

import com.ws.up.R;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.slaves.StandardSlave;
import com.ws.up.ui.config.UiHelper;
import com.ws.utils.TaskPool;

class RowButtonListener implements View.OnClickListener {
  final StandardSlave slave;
  final BulbSelectFragment.BulbItem item;
  final ImageView expandIcon;
  final ImageView lockIcon;
  final View row;
  final View expandedBoard;
  final BulbSelectAdapter adapter;

  RowButtonListener(BulbSelectAdapter adapter, View expandedBoard, BulbSelectFragment.BulbItem item, ImageView expandIcon, StandardSlave device, View row, ImageView lock) {
    this.adapter = adapter;
    this.slave = device;
    this.expandedBoard = expandedBoard;
    this.item = item;
    this.expandIcon = expandIcon;
    this.row = row;
    this.lockIcon = lock;
  }

  @Override
  public void onClick(View source) {
    // Every click animates the pressed control first, whatever it turns out to be.
    UiHelper.ViewAnimator.playDefault(source).start();

    final int id = source.getId();

    if (id == R.id.expand) {
      // The board's visibility decides the direction, not item.checked.
      if (expandedBoard.getVisibility() == View.GONE) {
        // Stored on the item so getView restores the expanded state when the row is bound again.
        item.checked = true; // expanded!

        expandedBoard.setVisibility(View.VISIBLE);

        // Both animations start from the current value, so a tap during a running fade continues
        // from where it is.
        ObjectAnimator.ofFloat(expandedBoard, "alpha", expandedBoard.getAlpha(), 1.0f).start();

        ObjectAnimator oa = ObjectAnimator.ofFloat(expandIcon, "rotation", expandIcon.getRotation(), 180.0f);

        oa.addListener(new ExpandAnimationEndListener(this));
        oa.start();
      } else {
        item.checked = false; // collapsed!

        ObjectAnimator.ofFloat(expandedBoard, "alpha", expandedBoard.getAlpha(), 0.0f).start();
        // 350 ms is just over the default 300 ms animator duration, so the board goes GONE after
        // its fade reaches zero.
        adapter.fragment.handler.postDelayed(new HideExpandedBoardRunnable(this), 350);

        ObjectAnimator oa = ObjectAnimator.ofFloat(expandIcon, "rotation", expandIcon.getRotation(), 0.0f);

        oa.addListener(new CollapseAnimationEndListener(this));
        oa.start();
      }
    } else if (id == R.id.delete) {
      // The device and item are removed right away, but the list is only notified when the shrink
      // animation ends.
      CoreData.getInstance().idManager.removeDevice(slave.getId());

      adapter.fragment.selectedItems.remove(item); /* remove the item from selected list */

      AnimatorSet scaleDown = new AnimatorSet();

      scaleDown.playTogether(
        ObjectAnimator.ofFloat(row, "scaleX", row.getScaleX(), 0.2f),
        ObjectAnimator.ofFloat(row, "scaleY", row.getScaleY(), 0.2f));

      scaleDown.addListener(new ScaleResetListener(this));

      scaleDown.start();
    } else if (id == R.id.reset) {
      TaskPool.getQueue().post(new ResetDeviceRunnable(this));
    } else if (id != R.id.access_list && id == R.id.lock) {
      TaskPool.getQueue().post(new ToggleLockRunnable(this));

      // refresh the lock icon once the toggle has had time to take effect
      LockIconRunnable lockTask = new LockIconRunnable(this);

      // The same runnable is posted for 1 s and for 3 s, so a slow lock reply still shows up on
      // the icon.
      adapter.fragment.handler.postDelayed(lockTask, 1000);
      adapter.fragment.handler.postDelayed(lockTask, 3000);
    }
  }
}
