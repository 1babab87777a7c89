/*
 * DeviceCommands implementation built on CoreData's TimerManager. getParams and both sendCommand
 * overloads always throw, so only addTimer works. addTimer takes a free timer slot of the device,
 * marks the request enabled, fills the slot with fillConfig, and passes it to modifyTimer together
 * with the callback. fillConfig maps countdowns to a delay and alarms to a local time of day with
 * weekdays.
 */
package com.ws.sdk.impl;

import com.ws.sdk.api.DeviceCommands;
import com.ws.sdk.api.DeviceTimer;
import com.ws.sdk.api.OperationCallback;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.devices.slaves.StandardSlave;
import com.ws.up.frame.devices.slaves.TimerManager;

import java.util.HashMap;

public class TimerConfigImpl implements DeviceCommands {
    private static final String tag = TimerApiImpl.class.getSimpleName();

    @Override
    public HashMap<Long, DeviceTimer> getParams() {
        throw new IllegalArgumentException("Method deprecated...");
    }

    @Override
    public void sendCommand(long timerId, int clockHour, int clockMinute, byte repeat, int taskId, String taskName, String timerStr, OperationCallback callback) {
        throw new IllegalArgumentException("Method deprecated...");
    }

    @Override
    public void sendCommand(long timerId, int countDown, int taskId, String taskName, String timerStr, OperationCallback callback) {
        throw new IllegalArgumentException("Method deprecated...");
    }

    @Override
    public void addTimer(DeviceTimer timer, OperationCallback callback) {
        if(timer == null)
            throw new IllegalArgumentException("TimerTask to be modified CANNOT not be null!");


        UniId devId = timer.deviceId;

        TimerManager.TimerConfig tcfg = CoreData.getInstance().timerManager.getTimerConfig(devId);
        // A device without a timer config and a device with no free slot both end in the same
        // "Timer is full!" error.
        TimerManager.DeviceInvokedTimerItemConfig dtic = tcfg != null? tcfg.getFreeTimer() : null;

        if(dtic == null) {
            if (callback != null) callback.onError("Timer is full!");
        }
        else {
            // enable the new created timer
            timer.enabled = true;

            // The timer passed in is changed by this call, because enabled is set on the caller's
            // object before it is applied.
            applyTimer(timer, dtic, callback);
        }
    }

    private void applyTimer(DeviceTimer timer, TimerManager.DeviceInvokedTimerItemConfig update, OperationCallback callback) {

        if(timer == null)
            throw new IllegalArgumentException("configuration is null!");

        UniId devId = timer.deviceId;

        TimerManager.TimerConfig tcfg = CoreData.getInstance().timerManager.getTimerConfig(devId);


        // addTimer has already looked up the config, but this looks it up again and throws if it
        // is now missing.
        if(tcfg == null)
            throw new IllegalArgumentException("device not found! devId invalid?");

        boolean ok = fillConfig(update, timer);

        // On a wrong type, fillConfig has already written enabled, title and action into the slot.
        // Returning here only skips modifyTimer.
        if(!ok) {
            if (callback != null) callback.onError("Timer type not right: " + timer.timerType);
            return;
        }


        CoreData.getInstance().timerManager.modifyTimer(devId, update, callback);
    }

    public static boolean fillConfig(TimerManager.DeviceInvokedTimerItemConfig dtic, DeviceTimer tt) {
        dtic.isEnabled = tt.enabled;

        dtic.setTitleAndDesc(tt.taskName, tt.timerStr);

        // The action is built from timerTask as a CommValue mode value for every timer type.
        dtic.action = new TimerManager.DeviceTimerInvokedAction.Value(
                new StandardSlave.ModeValueAct(StandardSlave.ModeAct.Mode.CommValue, tt.timerTask));

        boolean res = true;
        switch (tt.timerType) {
            case COUNTDOWN:

                // A countdown clears the repeat weekdays to 0 before its delay is set.
                dtic.setRepeatWeekdaysLocal((byte) 0);

                // Seconds are turned into milliseconds. Example: countDown 90 gives a delay of
                // 90000.
                int millis = tt.countDown * 1000;

                dtic.setDelay(millis);

                break;
            case ALARM:
                // An alarm sets the local hour, minute and tt.state, then the repeat weekdays
                // taken from tt.repeat.
                dtic.setLocalInvokeTime(tt.clockHour, tt.clockMinute, tt.state);

                dtic.setRepeatWeekdaysLocal(tt.repeat);

                break;
            default:
                res = false;
        }

        return res;
    }
}
