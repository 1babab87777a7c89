/*
 * Runs on the TaskPool queue after the check-update entry is tapped, creating an AppUpdater with
 * true and calling ignoreUpdate away from the click handler.
 */
package com.ws.up.ui.frags.menu;

import com.ws.up.base.services.AppUpdater;

class CheckUpdateTask implements Runnable {
    final SettingsClickListener owner;

    CheckUpdateTask(SettingsClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        new AppUpdater(true).ignoreUpdate();
    }
}
