/*
 * Runnable posted by LevelColorListener that logs the level and its mapped colour, then sends that
 * colour to the first group asynchronously as an RGBCW context with both trailing values 0.
 */
package com.ws.up.ui.frags.scene;

import android.util.Log;

import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.slaves.StandardSlave;
import com.ws.utils.Util;

class ColorSendTask implements Runnable {
  final LevelColorListener owner;
  final double level;
  final Util.UIColor color;

  ColorSendTask(LevelColorListener pOwner, double pLevel, Util.UIColor pColor) {
    owner = pOwner;
    level = pLevel;
    color = pColor;
  }

  @Override
  public void run() {
    Log.i(MusicFragment.TAG, "DB -> RGB: " + level + " -> " + color);
    CoreData.getFirstGroup().sendAsync(new StandardSlave.RGBCWContext(color, 0, 0), null);
  }
}
