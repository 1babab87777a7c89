/*
 * Passes a status change to one listener: CallbackDispatcher hands over an Object, which is cast
 * to SimpleSwitch.StatusListener and given the owner's targetState, index and switchView.
 */
package com.ws.up.ui.view;

import com.ws.utils.CallbackDispatcher;

class SwitchCallbackAdapter implements CallbackDispatcher.Callback {
  
  final SwitchAnimator owner;
  
  SwitchCallbackAdapter(SwitchAnimator owner) {
    this.owner = owner;
  }

  public void dispatch(SimpleSwitch.StatusListener listener) {
    listener.onStatusChanged(owner.targetState, owner.index, owner.switchView);
  }

  @Override
  public void dispatch(Object listener) {
    dispatch((SimpleSwitch.StatusListener) listener);
  }
  
}
