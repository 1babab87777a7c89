/*
 * Hands each colour change from the picker to the shared task queue, where a SendColorRunnable
 * sends it, so the send runs as a queued task rather than inside the callback.
 */
package com.ws.up.ui.frags.scene;

import com.ws.up.ui.view.SimpleColorPicker;
import com.ws.utils.TaskPool;
import com.ws.utils.Util;

/**
 * 颜色选择监听器。
 */
class ColorPickListener extends SimpleColorPicker.ColorChangeListener {

  ColorPickListener(BreathEditFragment f) {
    fragment = f;
  }

  final BreathEditFragment fragment;

  @Override
  public void onColorChanged(Util.UIColor color, boolean remote) {
    TaskPool.getQueue().post(new SendColorRunnable(this, color, remote));
  }
}
