/*
 * Runs on the UI thread to set the countdown editor's spinners. It finds the device position by
 * matching the saved item's slave name against the poster's name list, falling back to 0, then
 * selects the saved action position.
 */
package com.ws.up.ui.frags.scene;

import android.util.Log;

/**
 *  Selection update applier runnable task.
 */
class SelectionApplier implements Runnable {
    final SelectionPoster parent;

    SelectionApplier(SelectionPoster parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        //  Find control item:
        int devPos = 0;
        // A null item leaves devPos at 0, so the first device is chosen.
        if (null != this.parent.item) {
            String compareName = this.parent.item.getSlave().getName();
            for (devPos = 0; devPos < this.parent.devices.size(); ++devPos) {
                if (compareName.equals(this.parent.devices.get(devPos))) {
                    break;
                }
            }
            //  Fall back to the first entry when no name matches:
            if (devPos >= this.parent.devices.size()) {
                devPos = 0;
            }
        } else {
            Log.e(AddCountdownFragment.TAG, "control item not found!");
        }

        // The true argument asks the spinner to animate the change.
        this.parent.fragment.deviceSpinner.setSelection(devPos, true);
        this.parent.fragment.actionSpinner.setSelection(this.parent.position, true);

        Log.d("jdoe", "devPos:" + devPos + ", mtaskId:" + this.parent.position);
    }
}
