package com.ws.up.ui.frags.scene;

/**
 *  Spinner selection runnable task.
 */
class SpinnerSelectTask implements Runnable {
    final AddAlarmFragment fragment;
    final int              position;

    SpinnerSelectTask(AddAlarmFragment frag, int pos) {
        this.fragment = frag;
        this.position = pos;
    }

    @Override
    public void run() {
        // position is the index into the device list found by loadFromIntent.
        this.fragment.deviceSpinner.setSelection(position, true);
        // Uses the fragment's current taskId as the action position.
        this.fragment.actionSpinner.setSelection(this.fragment.taskId, true);
    }
}
