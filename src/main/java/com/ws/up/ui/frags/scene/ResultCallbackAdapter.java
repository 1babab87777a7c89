/*
 * Adapts an SDK operation callback to a delete callback. Success becomes status 0, and any error
 * becomes status 16 with its message dropped; no node is ever passed.
 */
package com.ws.up.ui.frags.scene;

import com.ws.sdk.api.OperationCallback;
import com.ws.up.frame.devices.slaves.TimerController;

final class ResultCallbackAdapter implements OperationCallback {

  ResultCallbackAdapter(TimerController.DeleteTimerTask.DeleteCallback callback) {
    this.callback = callback;
  }

  final TimerController.DeleteTimerTask.DeleteCallback callback;

  @Override
  public void onSuccess() {
    callback.onDeleted(0, null);
  }

  @Override
  public void onError(String e) {
    callback.onDeleted(16, null);
  }
}
