/*
 * Stops a game client's heartbeat by removing the current task from the fast queue and clearing
 * the field, so startHeartBeat builds a new one.
 */
package com.ws.up.frame.devices.game;

import com.ws.utils.TaskPool;

class FirstTimeoutTask implements Runnable {

  final GameClient.HeartBeatTask task;

  FirstTimeoutTask(GameClient.HeartBeatTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    TaskPool.getFastQueue().remove(task.client.heartBeat);
    task.client.heartBeat = null;
  }

}
