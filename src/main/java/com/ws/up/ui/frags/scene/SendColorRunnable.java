package com.ws.up.ui.frags.scene;

import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.slaves.StandardSlave;
import com.ws.utils.Util;

/** 发送颜色执行器。 */
class SendColorRunnable implements Runnable {

  SendColorRunnable(ColorPickListener owner, Util.UIColor color, boolean remote) {
    this.owner = owner;
    this.color = color;
    this.fromRemote = remote;
  }

  final ColorPickListener owner;
  final Util.UIColor color;
  final boolean fromRemote;

  @Override
  public void run() {
    StandardSlave.RGBCWContext rgbcw = new StandardSlave.RGBCWContext(color);
    // Local changes use performControl and remote ones use performRemoteControl. Both always
    // target the first group and pass no callback.
    if (!fromRemote) {
      CoreData.getFirstGroup().performControl(rgbcw, null);
    } else {
      CoreData.getFirstGroup().performRemoteControl(rgbcw, null);
    }
  }
}
