/*
 * Refreshes the music page from the play service: the play button icon, the current title and
 * artist, the song list and the play-mode icon. It does nothing while playService is null.
 */
package com.ws.up.ui.frags.scene;

import com.ws.up.R;
import com.ws.up.ui.service.MusicInfo;

class PlayStateUpdater implements Runnable {
  final MusicFragment fragment;

  PlayStateUpdater(MusicFragment pFragment) {
    fragment = pFragment;
  }

  @Override
  public void run() {
    if (fragment.playService != null) {
      /** 更新歌曲播放/暂停图标 */
      int resId = fragment.playService.isPlaying() ? R.drawable.icon_music_paused : R.drawable.icon_music_playing;
      fragment.playButton.setImageResource(resId);

      /** 更新歌曲信息 */
      int index = fragment.playService.getCurrentIndex();
      // An index of -1 or one at or past the playlist size leaves the old title and artist in
      // place.
      if (index >= 0 && index < fragment.playService.getPlaylistSize()) {
        MusicInfo currMusic = fragment.playService.getMusicAt(fragment.playService.getCurrentIndex());
        fragment.songNameView.setText(currMusic.title);
        fragment.artistView.setText(currMusic.artist);
        fragment.songAdapter.notifyDataSetChanged();
      }
      /** 更新歌曲播放方式 */
      fragment.playCallback.onPlayModeChanged(fragment.playService.getPlayMode(), fragment.playService.getPlayMode());
    }
  }
}
