/*
 * Holds what a delayed spinner restore needs: the countdown fragment, its device-name list, the
 * action position and the fragment's selectedItem. When run from the TaskPool queue, it passes a
 * SelectionApplier to CoreData.activity's UI thread.
 */
package com.ws.up.ui.frags.scene;

import com.ws.up.frame.CoreData;
import com.ws.up.frame.group.GroupCtrlItem;

import java.util.ArrayList;

/**
 *  Selection update poster runnable task.
 */
class SelectionPoster implements Runnable {
    final AddCountdownFragment fragment;
    final ArrayList            devices;
    final int                  position;
    final GroupCtrlItem        item;

    SelectionPoster(AddCountdownFragment frag, ArrayList devices, int pos) {
        this.fragment = frag;
        this.devices = devices;
        this.position = pos;
        // Copied at construction, so selections made during the delay do not change the device
        // that is restored.
        this.item = frag.selectedItem;
    }

    @Override
    public void run() {
        //  Delegate selection to UI thread:
        CoreData.activity.runOnUiThread(new SelectionApplier(this));
    }
}
