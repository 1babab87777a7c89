/*
 * Posted to the fragment's handler after the play service reports a playlist change. It hides the
 * search spinner, shows a "no music" tip if the playlist is empty or else hides the tip and
 * dialog, and always refreshes the song list.
 */
package com.ws.up.ui.frags.scene;

import android.view.View;

import com.ws.up.R;

class DataChangedTask implements Runnable {
  final PlayServiceCallback owner;

  DataChangedTask(PlayServiceCallback pOwner) {
    owner = pOwner;
  }

  @Override
  public void run() {
    owner.fragment.searchingProgress.setVisibility(View.INVISIBLE);
    if (owner.fragment.playService.getPlaylistSize() == 0)
      owner.fragment.workingTip.setText(R.string.cannot_search_any_music);
    else {
      owner.fragment.workingTip.setVisibility(View.INVISIBLE);
      owner.fragment.tipDialog.setVisibility(View.INVISIBLE);
    }
    owner.fragment.songAdapter.notifyDataSetChanged();
  }
}
