/*
 * Turns each batch of spectra from the recorder into one colour. It averages the first spectrum's
 * magnitudes, takes log10 of that mean, maps the result through LevelColorMapper and posts a
 * ColorSendTask to the TaskPool queue.
 */
package com.ws.up.ui.frags.scene;

import com.ws.up.ui.service.LevelColorMapper;
import com.ws.up.ui.service.MusicPlayService;
import com.ws.utils.TaskPool;
import com.ws.utils.Util;

import java.util.ArrayList;

class LevelColorListener implements MusicPlayService.MusicListCallback {
  final MusicFragment fragment;
  LevelColorMapper analyzer;

  LevelColorListener(MusicFragment pFragment) {
    fragment = pFragment;
    analyzer = new LevelColorMapper();
  }

  @Override
  public void onMusicFound(ArrayList pDataList) {
    // Only the first spectrum in the batch is used, and throttle drops calls that come too often.
    if (pDataList.size() > 0 && fragment.throttle.tryAcquire()) {
      double level = 0;
      for (int oneLevel : (int[])pDataList.get(0))
        level += oneLevel;
      // E.g. magnitudes summing to 6400 over 64 bins give a mean of 100 and a level of 2.0; an
      // all-zero spectrum gives log10(0), which is negative infinity.
      level = Math.log10(level / ((int[])pDataList.get(0)).length);
      final Util.UIColor color = analyzer.levelToColor(level);
      final double finalLevel = level;

      TaskPool.getQueue().post(new ColorSendTask(this, finalLevel, color));
    }
  }
}
