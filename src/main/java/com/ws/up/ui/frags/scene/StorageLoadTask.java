/*
 * Has the play service scan the external storage directory by its absolute path, on whatever
 * thread runs this task.
 */
package com.ws.up.ui.frags.scene;

import android.os.Environment;

import java.io.File;

class StorageLoadTask implements Runnable {
  final MusicFragment fragment;

  StorageLoadTask(MusicFragment pFragment) {
    fragment = pFragment;
  }

  @Override
  public void run() {
    File directory = Environment.getExternalStorageDirectory();
    fragment.playService.scanDirectory(directory.getAbsolutePath());
  }
}
