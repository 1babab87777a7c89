/*
 * Reacts to a settings switch reaching state 0 or 2, writes the matching setting and redraws the
 * switch as 1 or 3. The row is identified by the id of the View stored as the switch's tag. The
 * local state first records whether the new state is 0, then is reused as a flag. Only the widget,
 * SMS and call rows can leave it true; a true flag forces background disconnect off and redraws
 * s2.
 */
package com.ws.up.ui.frags.menu;

import android.app.AlertDialog;
import android.util.Log;
import android.view.View;

import com.ws.up.R;
import com.ws.up.config.SysConfig;
import com.ws.up.frame.CoreData;
import com.ws.up.ui.config.UiHelper;
import com.ws.up.ui.view.SimpleSwitch;

class SwitchChangeListener extends SimpleSwitch.StatusListener {
    final SettingsFragment settingsFragment;
    final SimpleSwitch s1;
    final SimpleSwitch s2;
    final SimpleSwitch s3;
    final SimpleSwitch s4;

    SwitchChangeListener(SettingsFragment settingsFragment, SimpleSwitch s2, SimpleSwitch s3, SimpleSwitch s4, SimpleSwitch s1) {
        this.settingsFragment = settingsFragment;
        this.s2 = s2;
        this.s3 = s3;
        this.s4 = s4;
        this.s1 = s1;
    }

    @Override
    public void onStatusChanged(int newState, int prevState, SimpleSwitch target) {
        // Other statuses are ignored, including the 1 and 3 this method writes through setStatus,
        // so that update does not re-run this handling.
        if (newState == 2 || newState == 0) {
            boolean state = newState == 0;
            boolean result = false;
            // Requires every registered switch to have a View tag, as SettingsFragment sets.
            final int vid = ((View) target.getTag()).getId();

            // The stored flag is inverted: turning the switch on (state 0) sets
            // enableDisconnectWhenBackground to false, matching how applySwitchStates displays it.
            if (vid == R.id.should_keep_online_bg) {
                SysConfig.enableDisconnectWhenBackground = !state;
                result = state;
                state = false;
            } else if (vid == R.id.should_show_widget) { // Activate widget
                // Either direction sets the widget flag to true and shows the tip dialog, and the
                // switch then shows on.
                CoreData.getInstance().uiConfig.enableDesktopWidget = true;

                new AlertDialog.Builder(CoreData.activity)
                        .setTitle(R.string.confirm)
                        .setMessage(UiHelper.getStringRes(R.string.manual_add_widget_tip))
                        .setPositiveButton(R.string.ok, new DialogDismissListener(this))
                        .setCancelable(false)
                        .create()
                        .show();

                result = true;
                state = true;
            } else if (vid == R.id.should_enable_sms_check) {
                CoreData.getInstance().uiConfig.enableSmsDetect = state;

                CoreData.getInstance().taskManager.phoneStateDetector.setSmsReceiverEnabled(state);

                result = state;
            } else if (vid == R.id.should_enable_call_check) {
                CoreData.getInstance().uiConfig.enableCallDetect = state;

                CoreData.getInstance().taskManager.phoneStateDetector.listenPhoneState(state);

                result = state;
            } else if (vid == R.id.should_enable_auto_disable_ble_when_unstable) {
                SysConfig.enableAutoClearReconnLe = state;
                result = state;
                state = false;
            } else if (vid == R.id.should_gradian_lighting) {
                SysConfig.keepScreenOn = state;
                result = state;
                state = false;
            } else {
                // An id matched by no branch also lands here and only has its switch redrawn from
                // state.
                if (vid == R.id.should_do_not_disturb) {
                    SysConfig.vibrateOnAlert = state;

                    CoreData.getInstance().taskManager.doNotDisturb.setEnabled(state);
                }

                result = state;
                state = false;
            }

            Log.i(SettingsFragment.TAG, "Setting switch complete: " + result);

            // Example: newState 2 on the SMS row gives state false, so result is false and the
            // switch is set to 3.
            target.setStatus(result ? 1 : 3);

            // Turning on the widget, SMS or call detection also stops disconnecting in background
            if (state) {
                if (SysConfig.enableDisconnectWhenBackground) {
                    SysConfig.enableDisconnectWhenBackground = false;
                    // With the flag now false, the expression yields 1 and shows s2 as on.
                    this.s2.setStatus(SysConfig.enableDisconnectWhenBackground ? 3 : 1);
                }
            }

            // The host is notified after every handled change, whichever row it came from.
            settingsFragment.notifyHost();
        }
    }
}
