/*
 * When clicked, plays the song at the row's position and scrolls the pager back to page 0 with
 * animation. Nothing happens while the fragment's playService is null.
 */
package com.ws.up.ui.frags.scene;

import android.view.View;

class PlayPositionClickListener implements View.OnClickListener {
  final MusicFragment.SongListAdapter fragment;
  final int position;

  PlayPositionClickListener(MusicFragment.SongListAdapter pFragment, int pPosition) {
    fragment = pFragment;
    position = pPosition;
  }

  @Override
  public void onClick(View v) {
    if (fragment.outer.playService != null) {
      fragment.outer.playService.playAt(position);
      fragment.outer.viewPager.setCurrentItem(0, true);
    }
  }
}
