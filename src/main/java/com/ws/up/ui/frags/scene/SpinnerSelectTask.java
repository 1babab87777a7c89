package com.ws.up.ui.frags.scene;

/**
 *  Spinner selection runnable task.
 */
class SpinnerSelectTask implements Runnable {
    final AddAlarmFragment fragment;
    final int              position;
    final int              action;

    SpinnerSelectTask(AddAlarmFragment frag, int pos) {
        this.fragment = frag;
        this.position = pos;
        this.action = frag.taskId;
    }

    @Override
    public void run() {
        // position is the index into the device list found by loadFromIntent.
        this.fragment.deviceSpinner.setSelection(position, true);
        // Uses the taskId restored before the spinners reported their first selection.
        this.fragment.actionSpinner.setSelection(this.action, true);
    }
}
