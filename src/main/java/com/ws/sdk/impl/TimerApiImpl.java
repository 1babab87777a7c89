/*
 * Reads and edits the timers stored in CoreData's TimerController, converting them to and from
 * DeviceTimer. getParams converts each stored alarm or countdown. The two sendCommand overloads
 * replace a timer in two steps: they post a delete task for the stored node, and only when its
 * callback reports code 0 do they build and post an add task for the new one. addTimer goes
 * straight to the add step. All tasks run on TaskPool's queue, so outcomes arrive through the
 * OperationCallback rather than return values, and a null callback simply receives nothing.
 */
package com.ws.sdk.impl;

import android.util.Log;

import com.ws.sdk.api.DeviceCommands;
import com.ws.sdk.api.DeviceTimer;
import com.ws.sdk.api.OperationCallback;
import com.ws.sdk.api.TimerType;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.devices.slaves.TimerController;
import com.ws.utils.TaskPool;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TimerApiImpl implements DeviceCommands {
    private static final String tag = TimerApiImpl.class.getSimpleName();

    @Override
    public HashMap<Long, DeviceTimer> getParams() {
        HashMap<Long, DeviceTimer> timers = new HashMap<>();

        // Entries come from a raw map whose keys are Long positions and whose values are
        // TimerNode. Each node is copied into a fresh CountdownItem through loadFrom before it is
        // read.
        for (Map.Entry entry : (Set<? extends Map.Entry>) CoreData.timerController.storedTimers.entrySet()) {

            long pos = (Long) entry.getKey();

            TimerController.CountdownItem item = new TimerController.CountdownItem();
            item.loadFrom((TimerController.TimerNode) entry.getValue());

            DeviceTimer dt = new DeviceTimer();

            dt.deviceId = item.devId;

            // 1 is an alarm, 0 is a countdown
            if (item.taskType != 1 && item.taskType != 0) continue;

            // Other task types were already skipped, so any type other than 1 reaching here is 0,
            // a countdown.
            dt.timerType = item.taskType != 1? TimerType.COUNTDOWN : TimerType.ALARM;
            dt.enabled = item.isOn;
            dt.timeMillis = item.nextUtc;

            switch (dt.timerType) {
                case COUNTDOWN:
                    dt.countDown = (int) item.countdownSeconds;

                    break;
                case ALARM:
                    // For alarms, countdownSeconds holds a time of day in seconds. Example: 27000
                    // gives hour 27000/3600 = 7 and minute (27000 % 3600)/60 = 1800/60 = 30, the
                    // reverse of createAlarm's 7*3600 + 30*60.
                    dt.clockHour= (int) (item.countdownSeconds / 3600);
                    dt.clockMinute= (int) (item.countdownSeconds % 3600 / 60);
                    dt.repeat = item.repeatPattern;
                    break;
                default:
            }

            dt.taskName = item.taskName;
            dt.timerStr = item.timeText;

            // Keyed by the stored position, which is the same key both sendCommand overloads take
            // as timerId.
            timers.put(pos, dt);

            Log.d(tag, "Checking timer: " + item + " ====> " + dt);
        }

        return timers;
    }

    @Override
    public void sendCommand(long timerId, int clockHour, int clockMinute, byte repeat, int taskId, String taskName, String timerStr, OperationCallback callback) {
        // timerId is looked up in the stored map. Only nodes of type 1 (alarms) can be changed
        // through this overload.
        TimerController.TimerNode tn = (TimerController.TimerNode) CoreData.getInstance().timerController.storedTimers.get(timerId);

        if (tn == null) {
            if (callback != null) callback.onError("timer task not found!");
        } else if(tn.taskType != 1){
            if (callback != null) callback.onError("proto failed!" +
                    "can not modify cause it is not an alarm task");
        }else {

            TimerController.CountdownItem itemToDel = new TimerController.CountdownItem();
            itemToDel.loadFrom(tn);

            // Only the delete is posted here. The replacement is built from dt inside
            // onAlarmUpdated once the device confirms the delete.
            TimerController.DeleteTimerTask task = new TimerController.DeleteTimerTask(tn.devId, itemToDel);

            //---------------------------------------------------------------------------
            // new timer
            DeviceTimer dt = new DeviceTimer();

            dt.timerType = TimerType.ALARM;
            dt.deviceId = itemToDel.devId;
            // The raw command value is kept in timerTask. createAlarm later turns it into a preset
            // with presetOf.
            dt.timerTask= taskId;

            dt.clockHour = clockHour;
            dt.clockMinute = clockMinute;
            dt.repeat = repeat;

            dt.taskName = taskName;
            dt.timerStr = timerStr;

            // The lambda captures dt and the caller's callback. The timerNode it receives is not
            // used by onAlarmUpdated.
            task.setCallback((code, timerNode) -> onAlarmUpdated(dt, callback, code ,timerNode));

            // The method returns right after posting, and the outcome reaches the caller only
            // through the callback.
            TaskPool.getQueue().post(task);

            // when deleted, create the timer

        }

    }

    /**
     * Code 0 from the delete task means the old alarm is gone, so the new one is created. Any
     * other code ends the update with an error.
     */
    final void onAlarmUpdated(DeviceTimer dt, OperationCallback callback
    , int code , TimerController.TimerNode timerNode) {
        if (code == 0) {
            createAlarm(dt, callback);
        } else if (callback != null) {
            callback.onError("proto failed! delete before update failed ");
        }

    }

    /**
     * Same rule as onAlarmUpdated: code 0 goes on to createCountdown, any other code reports an
     * error.
     */
    final void onCountdownUpdated(DeviceTimer dt, OperationCallback callback
            , int code, TimerController.TimerNode timerNode) {
        if (code == 0) {
            createCountdown(dt, callback);
        } else if (callback != null) {
            callback.onError("proto failed! delete before update failed ");
        }
    }

    @Override
    public void sendCommand(long timerId, int countDown, int taskId, String taskName, String timerStr, OperationCallback callback) {
        TimerController.TimerNode tn = (TimerController.TimerNode) CoreData.getInstance().timerController.storedTimers.get(timerId);

        if(tn == null){
            if(callback != null) callback.onError("timer task not found!");
        }else if(tn.taskType != 0){
            if (callback != null) callback.onError("proto failed!" +
                    "can not modify cause it is not an countdown task");
        }else {

            TimerController.CountdownItem itemToDel = new TimerController.CountdownItem();
            itemToDel.loadFrom(tn);

            TimerController.DeleteTimerTask task = new TimerController.DeleteTimerTask(tn.devId, itemToDel);

            //---------------------------------------------------------------------------
            // new timer
            DeviceTimer dt = new DeviceTimer();

            dt.timerType = TimerType.COUNTDOWN;
            dt.deviceId = itemToDel.devId;
            dt.timerTask= taskId;
            // countDown is a number of seconds. createCountdown copies it straight into
            // countdownSeconds.
            dt.countDown = countDown ;

            dt.taskName = taskName;
            dt.timerStr = timerStr;

            task.setCallback((code, timerNode) -> onCountdownUpdated(dt, callback, code, timerNode));

            TaskPool.getQueue().post(task);

            // when deleted, create the timer

        }
        //---------------------------------------------------------------------------

    }

    /**
     * Builds a type-1 item from dt and posts an add task. When the device id is not known, it
     * reports an error and posts nothing.
     */
    private void createAlarm(DeviceTimer dt, OperationCallback callback) {
        TimerController.CountdownItem item = new TimerController.CountdownItem();

        item.taskName = dt.taskName;
        item.timeText = dt.timerStr;

        item.taskType = 1;
        item.taskId = presetOf(dt.timerTask);

        // Example: clockHour 7 and clockMinute 30 give 25200 + 1800 = 27000 seconds, which
        // getParams reads back as 7:30.
        item.countdownSeconds = dt.clockHour * 3600 + dt.clockMinute * 60;

        BaseDevice dev = CoreData.getInstance().idManager.getDevice(dt.deviceId);

        if(dev != null) {
            item.deviceName = dev.getName();
            item.deviceName = dev.getName();

            item.devId = dt.deviceId;

            // The repeat pattern is copied only for alarms. createCountdown never sets it.
            item.repeatPattern = dt.repeat;
            //---------------------------------------------------------------------------

            TimerController.AddTimerTask task = new TimerController.AddTimerTask(dt.deviceId, item);

            // The add result is mapped through notifyOutcome: code 0 calls onSuccess, any other
            // code calls onError.
            task.setCallback((code) -> notifyOutcome(callback, code));

            TaskPool.getQueue().post(task);
        } else if (callback != null) {
            callback.onError("device not found! devId invalid?");
        }

    }

    private void createCountdown(DeviceTimer dt, OperationCallback callback) {
        TimerController.CountdownItem item = new TimerController.CountdownItem();

        item.taskName = dt.taskName;
        item.timeText = dt.timerStr;

        item.taskType = 0;
        item.taskId = presetOf(dt.timerTask);

        // Countdowns keep the raw seconds, unlike alarms, which keep a time of day.
        item.countdownSeconds = dt.countDown;

        Log.i(tag,"createCountdown DEV ID:"+dt.deviceId);
        BaseDevice dev = CoreData.getInstance().idManager.getDevice(dt.deviceId);

        if(dev != null) {
            item.deviceName = dev.getName();
            item.devId = dt.deviceId;

            //---------------------------------------------------------------------------

            TimerController.AddTimerTask task = new TimerController.AddTimerTask(item.devId, item);

            task.setCallback((code) -> notifyResult(callback, code));

            TaskPool.getQueue().post(task);
        } else if (callback != null) {
            callback.onError("device not found! devId invalid?");
        }

    }

    /**
     * The timer's on/off command value (0x70007 on, 0x70000 off) as the preset the device timer
     * runs: 0 (on) or 1 (off).
     */
    private static int presetOf(int timerTask) {
        // Example: 0x70007 & 0xFFFF = 7, which is non-zero, giving preset 0. 0x70000 & 0xFFFF = 0,
        // giving preset 1. Any value with non-zero low 16 bits maps to 0.
        return (timerTask & 0xFFFF) != 0 ? 0 : 1;
    }

    /**
     * The stored timers by position, as the socket timer list shows them.
     */
    public Map<Long, TimerController.TimerNode> getNodeMap() {
        // Returns the controller's own map object rather than a copy.
        return CoreData.timerController.storedTimers;
    }

    /**
     * Maps an add-task code the same way as notifyOutcome: 0 calls onSuccess, anything else calls
     * onError with "proto failed!".
     */
    private static void notifyResult(OperationCallback callback, int code) {
        if (code == 0) {
            if (callback != null) callback.onSuccess();
        } else {
            if (callback != null) callback.onError("proto failed!");
        }
    }

    static void notifyOutcome(OperationCallback callback, int code) {
        if (code == 0) {
            if (callback != null) callback.onSuccess();
        } else {
            if (callback != null) callback.onError("proto failed!");
        }
    }



    @Override
    public void addTimer(DeviceTimer timer, OperationCallback callback) {
        // A null timer throws. A timer type other than COUNTDOWN or ALARM falls to default and
        // does nothing, and the callback is never called.
        if (timer == null)
            throw new IllegalArgumentException("configuration is null!");


        switch (timer.timerType) {
            case COUNTDOWN:
                createCountdown(timer, callback);
                break;
            case ALARM:
                createAlarm(timer, callback);
                break;
            default:

        }
    }
}
