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
    // Changes while dragging go through the throttled sendAsync, the released colour through
    // sendGroupCommand, which drops nothing. Both target the first group and pass no callback.
    if (!fromRemote) {
      CoreData.getFirstGroup().sendAsync(rgbcw, null);
    } else {
      CoreData.getFirstGroup().sendGroupCommand(rgbcw, null);
    }
  }
}
