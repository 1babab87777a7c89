package com.ws.up.ui.frags.scene;

import com.ws.up.frame.CoreData;

class SyncPlaybackTask implements Runnable {
  final MusicFragment.MusicServiceConnection fragment;

  SyncPlaybackTask(MusicFragment.MusicServiceConnection pFragment) {
    fragment = pFragment;
  }

  @Override
  public void run() {
    if(fragment.outer.playService != null){
      // An empty playlist triggers a media store scan before any attempt to resume.
      if (fragment.outer.playService.getPlaylistSize() == 0)
        fragment.outer.playService.scanMediaStore();
      // Resumes the saved index and position only when nothing is playing and the saved index is
      // inside the playlist.
      if (!fragment.outer.playService.isPlaying() &&
          CoreData.getInstance().uiConfig.lastMusicPlayIdx < fragment.outer.playService.getPlaylistSize()) {
        fragment.outer.playService.playAt(CoreData.getInstance().uiConfig.lastMusicPlayIdx);
        fragment.outer.playService.seekTo((int)CoreData.getInstance().uiConfig.lastPlayDur);
      }
    }
  }
}
