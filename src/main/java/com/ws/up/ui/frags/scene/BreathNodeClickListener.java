/*
 * Handles clicks on one row of the breath editor by branching on the clicked view's id. The colour
 * block opens the colour board seeded from this node. The add and end buttons insert a copy of the
 * node, delete removes it, and the two time labels open the slider in transition or keep mode.
 * Each instance is bound to one adapter position and the node shown there.
 */
package com.ws.up.ui.frags.scene;

import android.view.View;

import com.ws.up.R;
import com.ws.up.frame.devices.slaves.StandardSlave;
import com.ws.up.ui.config.UiHelper;

/**
 * 点击监听器。
 */
class BreathNodeClickListener implements View.OnClickListener {

  BreathNodeClickListener(BreathEditFragment.BreathAdapter a, int position,
                          StandardSlave.RGBCWContext.CustomedBreath.NodeConf node) {
    adapter = a;
    this.position = position;
    this.node = node;
  }

  final BreathEditFragment.BreathAdapter adapter;
  final int position;
  final StandardSlave.RGBCWContext.CustomedBreath.NodeConf node;

  @Override
  public void onClick(View v) {
    // Every click plays the default press animation first, whatever view was hit.
    UiHelper.ViewAnimator.playDefault(v).start();

    int viewId = v.getId();
    if (viewId == R.id.color_block) {
      adapter.colorNodeIndex = position;

      // Hue is held as a fraction of a full turn, so 0.25 becomes a picker angle of 90 degrees.
      adapter.fragment.colorPicker.setAngel((double) 360 * node.hue);
      adapter.fragment.colorPicker.setLinePercent(node.colorBrt);
      adapter.fragment.showParamBoard();

    } else if (viewId == R.id.end || viewId == R.id.add_breath_node) {
      // The list is capped at nine nodes here, and the delete branch keeps at least one.
      if (adapter.getCount() < 9) {
        // End appends at the current count, while add inserts at this position and pushes the
        // existing node right; the new node copies whatever node is stored at this position.
        adapter.breathData.nodes.add(v.getId() == R.id.end ?
                adapter.getCount() : position,
            new StandardSlave.RGBCWContext.CustomedBreath.NodeConf()
                .copyFrom((StandardSlave.RGBCWContext.CustomedBreath.NodeConf) adapter.breathData.nodes.get(position)));

        adapter.fragment.adapter.notifyDataSetChanged();
      } else {
        UiHelper.showToast(R.string.breath_too_many_colors, false);
      }

    } else if (viewId == R.id.delete_node) {
      if (adapter.getCount() > 1) {
        adapter.breathData.nodes.remove(position);
        adapter.fragment.adapter.notifyDataSetChanged();
      } else {
        UiHelper.showToast(R.string.breath_too_few_colors, false);
      }

    } else if (viewId == R.id.trans_time_label) {
      adapter.timeNodeIndex = position;
      // Mode 0 marks the transition time as the value the slider edits; the keep-time label sets
      // 1.
      adapter.timeEditMode = 0;
      // Stored time becomes slider units by dividing by the mode's scale and multiplying by
      // progressScale, then truncating. For example, transTime 20 with transScale 10 and
      // progressScale 100 gives progress 200.
      adapter.fragment.timerSeeker
          .setProgress((int) (node.transTime / adapter.transScale * adapter.progressScale));
      adapter.fragment.showTimeSlider();

    } else if (viewId == R.id.keep_time_label) {
      adapter.timeNodeIndex = position;
      adapter.timeEditMode = 1;
      adapter.fragment.timerSeeker
          .setProgress((int) (node.keepTime / adapter.keepScale * adapter.progressScale));
      adapter.fragment.showTimeSlider();
    }
  }
}
