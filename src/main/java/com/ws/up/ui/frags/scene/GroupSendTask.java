/*
 * Sends the group one on/off command, built from the listener's on flag as read when the task runs
 * rather than when it was created.
 */
package com.ws.up.ui.frags.scene;

import com.ws.up.frame.devices.slaves.StandardSlave;
import com.ws.up.frame.group.Group;

class GroupSendTask implements Runnable{
  final GroupListFragment.GroupListAdapter.PowerClickListener device;
  final Group group;

  GroupSendTask(GroupListFragment.GroupListAdapter.PowerClickListener pDevice, Group pGroup) {
    device = pDevice;
    group = pGroup;
  }

  @Override
  public void run() {
    group.sendGroupCommand(new StandardSlave.OnOffAct(device.on), null);
  }
}
