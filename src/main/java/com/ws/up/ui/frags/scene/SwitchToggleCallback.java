/*
 * Reports the result of toggling a countdown item. Messages are chosen by the item's on flag,
 * which holds the requested state, since an error flips it back. Success sets the switch to 1 when
 * on or 3 when off and refreshes the list; an error restores the switch's earlier state.
 */
package com.ws.up.ui.frags.scene;

import com.ws.sdk.api.OperationCallback;
import com.ws.up.R;
import com.ws.up.ui.config.UiHelper;
import com.ws.up.ui.view.SimpleSwitch;

/** 定时激活/取消激活回调。 */
class SwitchToggleCallback implements OperationCallback {

  SwitchToggleCallback(TimerFragment.CountdownAdapter.ItemSwitchListener owner, SimpleSwitch ss,
                       int status) {
    this.owner = owner;
    this.switchView = ss;
    this.previousState = status;
  }

  final TimerFragment.CountdownAdapter.ItemSwitchListener owner;
  final SimpleSwitch switchView;
  final int previousState;

  @Override
  public void onSuccess() {
    UiHelper.showToast(owner.item.isOn ? R.string.alert_update_success :
        R.string.alert_delete_success, false);
    // The switch view may be null, in which case only the visual update is skipped.
    if (switchView != null) {
      switchView.setStatus(owner.item.isOn ? 1 : 3);
    }
    owner.adapter.refreshCallback.run();
  }

  @Override
  public void onError(String e) {
    UiHelper.showToast(owner.item.isOn ? R.string.alert_update_failed :
        R.string.alert_delete_failed, false);
    owner.item.isOn = !owner.item.isOn;
    if (switchView != null) {
      switchView.setStatus(previousState);
    }
  }
}
