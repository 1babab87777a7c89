/*
 * Orders timer nodes by ascending position, e.g. positions 3 and 5 compare as -2 so 3 sorts first.
 * Any argument that is not a TimerNode throws ClassCastException.
 */
package com.ws.up.ui.frags.scene;

import com.ws.up.frame.devices.slaves.TimerController;

import java.util.Comparator;

class TimerNodeComparator implements Comparator {
  final TimerFragment fragment;

  TimerNodeComparator(TimerFragment pFragment) {
    fragment = pFragment;
  }

  public int compareNodes(TimerController.TimerNode node1, TimerController.TimerNode node2) {
    return node1.position - node2.position;
  }

  @Override
  public int compare(Object o1, Object o2) {
    return compareNodes((TimerController.TimerNode)o1, (TimerController.TimerNode)o2);
  }
}
