/*
 * Ends a view's move on the board: on end it clears the board's animatedView, snaps the view to
 * its saved cell scaled by the cell size, and requests a layout. On cancel it only clears
 * animatedView, so the view stays where the animation stopped.
 */
package com.ws.up.ui.view;

import android.animation.Animator;
import android.view.View;

class ViewPositionAnimatorListener implements Animator.AnimatorListener {
  final DraggableGridLayout board;
  final View view;
  ViewPositionAnimatorListener(DraggableGridLayout board, View view) {
    this.board = board;
    this.view = view;
  }
  @Override
  public void onAnimationStart(Animator arg0) {}
  @Override
  public void onAnimationRepeat(Animator arg0) {}
  @Override
  public void onAnimationEnd(Animator arg0) {
    board.animatedView = null;
    // Handle the location by the coordinates from the saved board cells:
    DraggableGridLayout.CellInfo ci = DraggableGridLayout.getCellInfo(view);
    // Set absolute position:
    view.setX(ci.savedInfo.posX * board.cellWidth);
    // A posY of 1 with a cellHeight of 80 places the view at y = 80.
    view.setY(ci.savedInfo.posY * board.cellHeight);
    board.requestLayout();
  }
  @Override
  public void onAnimationCancel(Animator animation) {
    board.animatedView = null;
  }
}
