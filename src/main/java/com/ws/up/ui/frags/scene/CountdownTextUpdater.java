/*
 * Writes the current countdown item's time text into its row's countdown label, and does nothing
 * when the item has no bound item view.
 */
package com.ws.up.ui.frags.scene;

import android.widget.TextView;

import com.ws.up.R;

/** 更新倒计时文本显示。 */
class CountdownTextUpdater implements Runnable {

  CountdownTextUpdater(TimerFragment.CountdownTicker owner) {
    this.owner = owner;
  }

  final TimerFragment.CountdownTicker owner;

  @Override
  public void run() {
    if (owner.currentItem.itemView != null) {
      ((TextView) owner.currentItem.itemView.findViewById(R.id.tv_countdown_time))
          .setText(owner.currentItem.timeText);
    }
  }
}
