/*
 * Hides the expanded board after a collapse, posted late enough for its fade to zero alpha to
 * finish.
 */
package com.ws.up.ui.frags;

import android.view.View;

class HideExpandedBoardRunnable implements Runnable {
  final RowButtonListener host;

  HideExpandedBoardRunnable(RowButtonListener host) {
    this.host = host;
  }

  @Override
  public void run() {
    host.expandedBoard.setVisibility(View.GONE);
  }
}
