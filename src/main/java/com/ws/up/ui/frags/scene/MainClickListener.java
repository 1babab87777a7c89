/*
 * Handles clicks on the breath editor's main controls. Confirm, or a tap on the parameter board,
 * hides the board and applies the picked colour and time to the adapter. Cancel closes the
 * activity, and add saves the breath and then closes it.
 */
package com.ws.up.ui.frags.scene;

import android.view.View;

import com.ws.up.R;
import com.ws.up.frame.CoreData;
import com.ws.up.ui.config.UiHelper;
import com.ws.utils.Util;

/**
 * 点击监听器。
 */
class MainClickListener implements View.OnClickListener {

  MainClickListener(BreathEditFragment f) {
    fragment = f;
  }

  final BreathEditFragment fragment;

  @Override
  public void onClick(View v) {
    UiHelper.ViewAnimator.playDefault(v).start();

    int vid = v.getId();
    if (vid == R.id.confirm) {
      UiHelper.ViewAnimator.playDefault(v).start();
      fragment.hideParamBoard();
      // The picker angle is turned back into a hue fraction, so 90 degrees gives 0.25; the second
      // argument is fixed at 1.0 and the line percent is passed third.
      fragment.adapter.applyColor(new Util.UIColor(
          (double) fragment.colorPicker.getAngel() / 360,
          1.0,
          fragment.colorPicker.getLinePercent()));
      fragment.adapter.applyTime(fragment.timerSeeker.getProgress());

    } else if (vid == R.id.param_adj_board) {
      fragment.hideParamBoard();
      fragment.adapter.applyColor(new Util.UIColor(
          (double) fragment.colorPicker.getAngel() / 360,
          1.0,
          fragment.colorPicker.getLinePercent()));
      fragment.adapter.applyTime(fragment.timerSeeker.getProgress());

    } else if (vid == R.id.tv_cancle_op) {
      fragment.getActivity().finish();

    } else if (vid == R.id.tv_add_op) {
      fragment.hideParamBoard();
      // When an existing breath is being edited, it is overwritten in place from the working copy;
      // otherwise the working breath is appended to the shared customised breath list.
      if (BreathEditFragment.breathToEdit != null) {
        BreathEditFragment.breathToEdit.copyFrom(fragment.breath);
      } else {
        CoreData.getInstance().uiConfig.customedBreaths.add(fragment.breath);
      }
      // The flag is set before finish() is called.
      fragment.setActivityFlag(true);
      fragment.getActivity().finish();
    }
  }
}
