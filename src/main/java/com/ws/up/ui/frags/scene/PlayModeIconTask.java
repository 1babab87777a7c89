/*
 * Shows the icon for a play mode on the play-mode button. The mode indexes a three-icon array, so
 * any index other than 0, 1 or 2 throws ArrayIndexOutOfBoundsException.
 */
package com.ws.up.ui.frags.scene;

import com.ws.up.R;

class PlayModeIconTask implements Runnable {
  final PlayServiceCallback owner;
  final int modeIndex;

  PlayModeIconTask(PlayServiceCallback pOwner, int pNewMode) {
    owner = pOwner;
    modeIndex = pNewMode;
  }

  @Override
  public void run() {
    int[] modeIcons = {R.drawable.icon_music_cycle, R.drawable.icon_music_single_cycle, R.drawable.icon_music_random};
    owner.fragment.playModeButton.setBackgroundResource(modeIcons[modeIndex]);
  }
}
