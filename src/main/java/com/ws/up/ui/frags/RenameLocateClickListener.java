/*
 * Handles the rename and locate buttons of one row, choosing by the clicked view's id. Rename
 * opens a dialog pre-filled with the shown name; the update button is handled by
 * ModifyNameClickListener and the cancel button by DismissClickListener. Locate blinks the device
 * with an on action followed by an off action. The shared locating flag keeps a second tap from
 * starting another run while one is active.
 */
package com.ws.up.ui.frags;

import android.animation.AnimatorSet;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ws.up.R;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.slaves.StandardSlave;
import com.ws.up.ui.config.UiHelper;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

class RenameLocateClickListener implements View.OnClickListener {
  final BulbSelectAdapter adapter;
  final TextView nameView;
  final StandardSlave slave;
  final AtomicBoolean locating;

  RenameLocateClickListener(BulbSelectAdapter adapter, TextView name, StandardSlave device, AtomicBoolean locating) {
    this.adapter = adapter;
    this.nameView = name;
    this.slave = device;
    this.locating = locating;
  }

  @Override
  public void onClick(final View v) {
    // Other ids, and locate taps while a run is active, fall through without any action.
    final int id = v.getId();

    if (id == R.id.rename) {
      UiHelper.ViewAnimator.playDefault(v).start();

      final EditText et = new EditText(adapter.fragment.getActivity());
      et.setText(nameView.getText());

      // Not cancelable, so only the update or cancel button closes the dialog.
      new AlertDialog.Builder(CoreData.activity)
        .setTitle(R.string.rename).setView(et)
        .setPositiveButton(R.string.update, new ModifyNameClickListener(this, et))
        .setNegativeButton(R.string.cancel, new DismissClickListener(this))
        .setCancelable(false).create().show();
    } else if (id == R.id.locate && this.locating.compareAndSet(false, true)) {
      // compareAndSet moves the flag from false to true for exactly one tap; nothing in this
      // method sets it back.
      UiHelper.showToast(R.string.locating, false);

      // A repeat count of 10 keeps the locate icon animating while the device blinks.
      AnimatorSet animSet = UiHelper.ViewAnimator.play(v, (new UiHelper.ViewAnimator.AnimatorConfig()).setRepeatCount(10));

      animSet.start();

      final LocateCallback localCallback = new LocateCallback(this, animSet, v);

      // The retry counter starts at 0 and is handed to LocateRetryCallback together with the
      // LocateCallback it wraps.
      final AtomicInteger retryCount = new AtomicInteger(0);
      final LocateRetryCallback retryCallback = new LocateRetryCallback(this, retryCount, localCallback);

      // blink the device: switch it on, then off
      slave.performActAsync(new StandardSlave.OnOffAct(true), null);
      // Only the off action carries a callback, so the result handling and retries hang on the
      // second command.
      slave.performActAsync(new StandardSlave.OnOffAct(false), retryCallback);
    }
  }
}
