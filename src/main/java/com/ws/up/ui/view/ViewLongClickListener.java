/*
 * Sends each long click to the board's onCellLongClick and returns its result as whether the click
 * was consumed; create is the only way to build one.
 */
package com.ws.up.ui.view;

import android.view.View;

final class ViewLongClickListener implements View.OnLongClickListener {
  @Override
  public boolean onLongClick(View view) { return board.onCellLongClick(view); }
  
  public static View.OnLongClickListener create(DraggableGridLayout board) {
    return new ViewLongClickListener(board);
  }
  private final DraggableGridLayout board;
  private ViewLongClickListener(DraggableGridLayout board) {
    this.board = board;
  }
}
