/*
 * Shows the timers of slave devices, alarms and countdowns, as a list the user can add to, edit,
 * delete, fold and switch. rebuildTimerList merges TimerNodes from
 * CoreData.timerController.storedTimers with slot configs from CoreData's timerManager into one
 * CountdownAdapter. TimerTaskConverter translates between a slot config and a row's CountdownItem.
 * Row actions send protocol-version-3 devices through TimerTaskConverter and other devices through
 * AddTimerTask or DeleteTimerTask posted to TaskPool, while editor results send only version 2 to
 * those tasks. Adding and editing happen in ContainerActivity, and the adapter's pendingItem
 * carries the edited row until onActivityResult rebuilds it from the extras.
 */
package com.ws.up.ui.frags.scene;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ws.commons.mode.AddMode;
import com.ws.sdk.api.OperationCallback;
import com.ws.up.R;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.devices.slaves.TimerController;
import com.ws.up.frame.devices.slaves.TimerController.AddTimerTask;
import com.ws.up.frame.devices.slaves.TimerController.CountdownItem;
import com.ws.up.frame.devices.slaves.TimerController.DeleteTimerTask;
import com.ws.up.frame.devices.slaves.TimerController.DeleteTimerTask.DeleteCallback;
import com.ws.up.frame.devices.slaves.TimerController.TimerNode;
import com.ws.up.frame.devices.slaves.TimerManager.DeviceInvokedTimerItemConfig;
import com.ws.up.frame.devices.slaves.TimerManager.DeviceTimerInvokedAction.BuiltinActions;
import com.ws.up.frame.devices.slaves.TimerManager.TimerConfig;
import com.ws.up.frame.group.GroupCtrlItem;
import com.ws.up.ui.activity.ContainerActivity;
import com.ws.up.ui.config.UiHelper;
import com.ws.up.ui.view.SimpleSwitch;
import com.ws.up.ui.view.SimpleSwitch.StatusListener;
import com.ws.utils.Logger;
import com.ws.utils.TaskPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class TimerFragment extends Fragment implements android.content.DialogInterface.OnClickListener {

    /**
     * Request codes are passed to startActivityForResult by startCountdownSetup, startAlarmSetup
     * and EditClickListener, and matched again in onActivityResult. Each must stay distinct,
     * because the code alone decides between add and modify and between alarm and countdown
     * handling.
     */
    private static final int REQUEST_ADD_COUNT_DOWN = 1000;
    private static final int REQUEST_ADD_ALARM = 1001;
    private static final int REQUEST_MODIFY_ALARM = 1002;
    private static final int REQUEST_MODIFY_COUNT_DOWN = 1003;

    /**
     * Created in onCreateView, so rebuildTimerList, saveItemPositions, dispatchTimerSave and
     * onActivityResult all need the view to have been built first.
     */
    CountdownAdapter timerAdapter;
    static final String TAG = TimerFragment.class.getSimpleName();
    static final String TIMER_UPDATE_LOG_TAG = TAG;
    private ImageView addTimerButton;
    private ListView timerListView;

    /**
     * Static helpers that copy a device slot config into a CountdownItem and back. They also add,
     * modify or delete a slot through CoreData's timerManager, which is the slot-based path the
     * row listeners and dispatchTimerSave use.
     */
    public static final class TimerTaskConverter {
        /**
         * Fills targetItem in place and returns it. invokeType 0 marks an alarm (taskType 1), and
         * any other value gives a countdown (taskType 0). The builtin action's type id becomes
         * taskId through a table that must stay the exact inverse of the one in toDeviceConfig, or
         * a timer that is read back and saved would change its action. Actions that are not
         * BuiltinActions, and ids missing from the table, both give taskId 0.
         */
        public static CountdownItem fillFromDeviceConfig(DeviceInvokedTimerItemConfig aConfig,
                CountdownItem targetItem, final BaseDevice dev) {
            boolean isAlarm = aConfig.invokeType == 0;
            targetItem.taskName = aConfig.title;
            targetItem.dayText = aConfig.desc;
            // The slot's position becomes timerId, which deleteTimer and modifyTimer later use as
            // the index into config.timers. The cast to short keeps only the low 16 bits.
            targetItem.timerId = (short) aConfig.position;
            targetItem.taskType = isAlarm ? 1 : 0;
            targetItem.taskId = 0;
            if(aConfig.action instanceof BuiltinActions) {
                BuiltinActions actions = (BuiltinActions) aConfig.action;
                switch(actions.getTypeId()) {
                case 0:
                    targetItem.taskId = 0;
                    break;
                case 1:
                    targetItem.taskId = 1;
                    break;
                case 11:
                    targetItem.taskId = 3;
                    break;
                case 12:
                    targetItem.taskId = 4;
                    break;
                case 13:
                    targetItem.taskId = 5;
                    break;
                case 15:
                    targetItem.taskId = 2;
                    break;
                case 18:
                    targetItem.taskId = 6;
                    break;
                case 19:
                    targetItem.taskId = 7;
                    break;
                case 20:
                    targetItem.taskId = 8;
                    break;
                case 21:
                    targetItem.taskId = 9;
                    break;
                default:
                    targetItem.taskId = 0;
                    break;
                }
            }
            // Alarms keep only the local time of day, as toDeviceConfig sets it.
            long startTime = isAlarm ? ((aConfig.invokeUtc + TimeZone.getDefault().getOffset(aConfig.invokeUtc)) % (24 * 3600 * 1000)) : aConfig.getInvokeDelay();
            // Integer division drops any part of a second, so 90,999 ms shows as 90 s.
            targetItem.countdownSeconds = startTime / 1000;
            targetItem.timeText = TimerController.formatHms(targetItem.countdownSeconds);
            targetItem.repeatPattern = aConfig.repeatWeekdays;
            targetItem.deviceName = dev.getName();
            targetItem.devId = dev.getId();
            targetItem.isFolded = false;
            targetItem.isOn = aConfig.isEnabled;
            // setupUtc becomes the row's identity, because findItemById, rebuildTimerList's
            // duplicate check and CountdownTicker all match rows by currentUtc. invokeUtc becomes
            // nextUtc, the end time that buildTimerRow and CountdownTicker compare with the clock.
            targetItem.currentUtc = aConfig.setupUtc;
            targetItem.nextUtc = aConfig.invokeUtc;
            return targetItem;
        }

        /**
         * Writes the item into the given slot config in place and returns that same object, so the
         * caller passes a slot taken from the device's TimerConfig. taskId 0 to 9 maps onto
         * builtin action type ids through the inverse of fillFromDeviceConfig's table. Any other
         * taskId leaves actionType at -1, and a BuiltinActions(-1) is stored.
         */
        public static DeviceInvokedTimerItemConfig toDeviceConfig(CountdownItem item, DeviceInvokedTimerItemConfig deviceItem) {
            deviceItem.repeatWeekdays = item.repeatPattern;
            deviceItem.title = item.taskName;
            deviceItem.desc = item.dayText;
            deviceItem.isEnabled = item.isOn;
            int actionType = -1;
            switch (item.taskId) {
            case 0:
                actionType = 0;
                break;
            case 1:
                actionType = 1;
                break;
            case 2:
                actionType = 15;
                break;
            case 3:
                actionType = 11;
                break;
            case 4:
                actionType = 12;
                break;
            case 5:
                actionType = 13;
                break;
            case 6:
                actionType = 18;
                break;
            case 7:
                actionType = 19;
                break;
            case 8:
                actionType = 20;
                break;
            case 9:
                actionType = 21;
                break;
            default:
                break;
            }
            deviceItem.action = new BuiltinActions(actionType);
            // taskType 1 is an alarm, as fillFromDeviceConfig assigns it; any other taskType is
            // written as a countdown.
            if(item.taskType == 1) {
                // item.countdownSeconds is a time of day here. For example 27000 splits into 7 h, 30 min
                // and 0 s.
                deviceItem.setLocalInvokeTime((int)(item.countdownSeconds/3600), (int)(item.countdownSeconds/60%60), (int)(item.countdownSeconds%60));
                deviceItem.setRepeatWeekdaysLocal(item.repeatPattern);
                Log.d(TAG, "Setting alarm: " + item.timeText);
            } else {
                // A countdown always has its repeat mask set to zero, whatever item.repeatPattern holds.
                // Its seconds are sent as milliseconds.
                deviceItem.setRepeatWeekdays((byte)0);
                deviceItem.setDelay(item.countdownSeconds*1000);
                Log.d(TAG, "Setting countdown: " + item.timeText);
            }
            Log.d(TAG, "theTime: " + item.countdownSeconds);
            return deviceItem;
        }

        /**
         * Marks the item enabled before conversion, so a new slot is always stored switched on. It
         * requires timerManager to hold a TimerConfig for item.devId. When getFreeTimer finds no
         * free slot, nothing is sent and the callback, if there is one, gets onError("Timer is
         * full"). Otherwise the free slot is filled from the item and passed to modifyTimer, so
         * adding a timer is a modify of an unused slot.
         */
        public static void  addTimer(CountdownItem item, OperationCallback callback) {
            TimerConfig config = CoreData.getInstance().timerManager.getTimerConfig(item.devId);
            item.isOn = true;
            Log.i(TAG, "Start to add timer: " + item);
            DeviceInvokedTimerItemConfig itemConfig = config.getFreeTimer();
            if(itemConfig == null) {
                if(callback != null) {
                    callback.onError("Timer is full");
                }
            } else {
                CoreData.getInstance().timerManager.modifyTimer(item.devId, toDeviceConfig(item, itemConfig),
                        callback);
            }
        }

        /**
         * Disables the slot config in place before asking timerManager to delete it. The
         * DeleteCallback is wrapped in a ResultCallbackAdapter to fit the callback type that
         * deleteTimer takes. Requires a TimerConfig for item.devId.
         */
        public static void  deleteTimer(CountdownItem item, DeleteCallback callback) {
            TimerConfig config = CoreData.getInstance().timerManager.getTimerConfig(item.devId);
            // item.timerId must be the index that fillFromDeviceConfig copied from the device config.
            DeviceInvokedTimerItemConfig itemConfig = config.timers.get(item.timerId);
            itemConfig.disable();
            Log.i(TAG, "Start to delete timer: " + item);
            CoreData.getInstance().timerManager.deleteTimer(item.devId, itemConfig,
                    new ResultCallbackAdapter(callback));
        }

        /**
         * Converts the item straight into its existing slot, so the local config object changes
         * before any reply arrives. isOn, taskId and the times all come from the item as it
         * stands. The log line is written only after the request has been handed over.
         */
        public static void modifyTimer(CountdownItem item, OperationCallback callback) {
            TimerConfig config = CoreData.getInstance().timerManager.getTimerConfig(item.devId);
            // Overwrites the slot the item was read from, so item.timerId must still match that slot.
            DeviceInvokedTimerItemConfig itemConfig = config.timers.get(item.timerId);
            CoreData.getInstance().timerManager.modifyTimer(item.devId, toDeviceConfig(item, itemConfig),
                    callback);
            Log.i(TAG, "Start to modify timer: " + item);
        }
    }

    /**
     * Called once from onCreateView. The work goes to TaskPool's queue as a StopReleaseTask
     * holding this fragment, not to the UI thread.
     */
    private void loadTimers() {
        TaskPool.getQueue().post(new StopReleaseTask(this));
    }

    /**
     * Does nothing when CoreData.activity is null; otherwise a ShowSliderTask for this fragment
     * runs on that activity's UI thread. It shares this fragment's monitor with rebuildTimerList.
     */
    final synchronized void refreshTimersOnUi() {
        if(CoreData.activity != null) {
            CoreData.activity.runOnUiThread(new ShowSliderTask(this));
        }
    }

    /**
     * Clears the adapter and rebuilds it from scratch. The stored TimerNodes come first, sorted by
     * TimerNodeComparator, then each slot of each slave device that has a timer config. The
     * adapter is told of the change once at the end. The last two loops only log the members of
     * group 0 and the slave devices.
     */
    final synchronized void rebuildTimerList() {
        timerAdapter.clear();
        Map<Long, TimerNode> theTimers = CoreData.timerController.storedTimers;
        Set<Long> keys = theTimers.keySet();
        ArrayList<TimerNode> nodes = new ArrayList<TimerController.TimerNode>();
        for(Long key:keys) {
            TimerNode nodeShow = theTimers.get(key);
            // Nodes with status 10 or 11 never reach the list.
            if(nodeShow.status != 11 && nodeShow.status != 10) {
                nodes.add(theTimers.get(key));
            }
        }
        Collections.sort(nodes, new TimerNodeComparator(this));
        timerAdapter.dumpState("refresh start");
        for(TimerNode node:nodes) {
            // A node whose currUtc matches the currentUtc of a row already added is skipped, so
            // duplicate keys among the nodes produce a single row.
            CountdownItem item = timerAdapter.findItemById(node.currUtc);
            if(item == null) {
                CountdownItem item2show = new CountdownItem();
                item2show.loadFrom(node);
                timerAdapter.add(item2show);
                Log.d(TAG, "added an item:" + item2show);
            } else {
                Log.d(TAG, "already contains key:" + node.currUtc);
            }
        }

        // Load V3 timers.
        List<BaseDevice> devices = CoreData.getInstance().idManager.getSlaveDevices();
        for(int i = 0; i < devices.size(); i++) {
            BaseDevice dev = devices.get(i);
            TimerConfig config = CoreData.getInstance().timerManager.getTimerConfig(dev.getId());
            // Devices without a timer config contribute no rows.
            if(config == null) {
                continue;
            }
            for(DeviceInvokedTimerItemConfig timerConfig:config.timers) {
                // A slot is listed only when it has an invoke time, and not when its setupUtc
                // already matches a row from a node or from an earlier slot. fillFromDeviceConfig
                // makes setupUtc the new row's currentUtc, which keeps this check working for
                // later slots.
                if(timerConfig.hasInvokeTime() && timerAdapter.findItemById(timerConfig.setupUtc) == null) {
                    CountdownItem item2show = new CountdownItem();
                    TimerTaskConverter.fillFromDeviceConfig(timerConfig, item2show, dev);
                    Log.d(TAG, "Found a v3 timer: " + timerConfig);
                    timerAdapter.add(item2show);
                }
            }
        }
        timerAdapter.dumpState("refresh end");
        // All the adds happen first, followed by a single notifyDataSetChanged.
        timerAdapter.notifyDataSetChanged();
        ArrayList<GroupCtrlItem> allItems = CoreData.getInstance().groupManager.getGroup(0).getItems();
        for(GroupCtrlItem anItem:allItems) {
            Log.i(TAG, "Curr connected item: " + anItem.toString());
        }
        List<BaseDevice> allIds = CoreData.getInstance().idManager.getSlaveDevices();
        for(BaseDevice id:allIds) {
            Log.i(TAG, "Curr existed id: " + id.describe());
        }
    }

    /**
     * Runs from onPause. Each row's adapter index is written into the TimerNode stored under that
     * row's currentUtc, so the on-screen order is kept on the nodes. Rows with no node under that
     * key are only logged.
     */
    private void saveItemPositions() {
        for(int i = 0; i < timerAdapter.getCount(); i++) {
            CountdownItem item = (CountdownItem) timerAdapter.getItem(i);
            TimerNode node = CoreData.timerController.storedTimers.get(item.currentUtc);
            if(node == null) {
                Log.e("saveCurrentPosition", "not finding node for:" + item.currentUtc);
            } else {
                node.position = i;
            }
        }
    }

    /**
     * Binds CountdownItems to rows in one of two layouts chosen by mode. Each bind gives the row
     * new listener objects holding that item. The switch listener lists are cleared first, so a
     * recycled row never reports to the item it showed before.
     */
    @SuppressLint("InflateParams")
    public static class CountdownAdapter extends ArrayAdapter implements AdapterView.OnItemClickListener {

        /**
         * Set by EditClickListener before the editor opens and read by dispatchTimerSave for the
         * slot index on a modify result. It is cleared when a modify request comes back without
         * RESULT_OK.
         */
        public CountdownItem pendingItem;
        private AddMode mode;
        private LayoutInflater inflater;
        Runnable refreshCallback;

        public CountdownAdapter(Context context, int textViewResourceId, LayoutInflater inflater,
                AddMode mode, Runnable refreshCallback) {
            super(context, textViewResourceId);
            this.inflater = inflater;
            this.mode = mode;
            this.refreshCallback = refreshCallback;
        }

        /**
         * Deletes a row's timer. Protocol-version-3 devices go through
         * TimerTaskConverter.deleteTimer, which needs no group entry. Any other device must be in
         * the first group, or only a toast is shown; its delete is then posted as a
         * DeleteTimerTask addressed to the group member's slave id. Both paths report to the same
         * DeleteTimerNotifier.
         */
        class DeleteClickListener implements View.OnClickListener {
            private CountdownItem item;
            CountdownAdapter adapter;

            public DeleteClickListener(CountdownItem anItem, CountdownAdapter adapter) {
                item = anItem;
                this.adapter = adapter;
            }

            @Override
            public void onClick(View v) {
                DeleteTimerNotifier notifier = new DeleteTimerNotifier(this);
                if(isDeviceActive(item)) {
                    TimerTaskConverter.deleteTimer(item, notifier);
                    return;
                }
                GroupCtrlItem groupItem = CoreData.getFirstGroup().findItem(item.devId);
                if(groupItem == null) {
                    // The Throwable is only printed to the log for diagnosis, not thrown.
                    new Throwable().printStackTrace();
                    UiHelper.showToast(R.string.alert_device_not_connected, true);
                    return;
                }
                DeleteTimerTask task = new DeleteTimerTask(groupItem.getSlave().getId(), item);
                task.setCallback(notifier);
                TaskPool.getQueue().post(task);
            }
        }

        /**
         * Edits one of the two day-night times, held as seconds of the day. The clicked view,
         * tv_get_up_time or tv_sleep_time, decides whether defaultOnTime or defaultOffTime
         * changes. The picker writes into the item on every change, and the values saved when the
         * dialog opens let a cancel tell whether anything changed.
         */
        class TimePickerListener implements DialogInterface.OnCancelListener, View.OnClickListener, TimePicker.OnTimeChangedListener {
            TimerController.CountdownItem item;
            CountdownAdapter adapter;

            int pickerViewId;

            public TimePickerListener(CountdownItem item, CountdownAdapter adapter) {
                this.item = item;
                this.adapter = adapter;
            }

            /**
             * Turns hours and minutes into seconds of the day, and seconds are always dropped: 7
             * and 30 give 25200 + 1800 = 27000.
             */
            final long toSeconds(int hours, int minutes) {
                long time = 0;
                time += hours * 3600;
                time += minutes * 60;
                return time;
            }

            private long savedGetUpTime;
            private long savedSleepTime;
            /**
             * Acts only while the item is on, and only if a time differs from the value saved at
             * opening. It finds the row's switch through item.view, set when the row was bound,
             * and calls refreshSwitch on the StateSwitchListener that buildDayNightRow stored as
             * the switch's tag. A tag of any other type is ignored.
             */
            private void notifyIfChanged() {
                if(!item.isOn) {
                    return;
                }
                if(item.defaultOnTime != savedGetUpTime || item.defaultOffTime != savedSleepTime) {
                    SimpleSwitch sw = (SimpleSwitch) item.view.findViewById(R.id.ss_start_stop);
                    Object indicator = sw.getTag();
                    if(indicator != null && indicator instanceof StateSwitchListener) {
                        ((StateSwitchListener)indicator).refreshSwitch(sw);
                    }
                }
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                notifyIfChanged();
            }

            @Override
            public void onClick(View view) {
                // The snapshot is taken before a zero time is replaced below, so the first opening
                // of an unset time counts as a change.
                savedGetUpTime = item.defaultOnTime;
                savedSleepTime = item.defaultOffTime;
                // Reset on every opening, so the first change event of each new picker is skipped
                // again.
                timeInitialized = false;
                pickerViewId = view.getId();
                AlertDialog.Builder builder = new AlertDialog.Builder(CoreData.activity);
                TimePicker timePicker = new TimePicker(CoreData.activity);
                timePicker.setOnTimeChangedListener(this);
                timePicker.setIs24HourView(true);
                // An unset time of 0 starts at the current time of day, and the
                // notifyDataSetChanged below shows it in the row before the dialog appears.
                if(pickerViewId == R.id.tv_get_up_time) {
                    if(item.defaultOnTime == 0) {
                        item.defaultOnTime = TimerController.secondsOfDay();
                    }
                } else if(pickerViewId == R.id.tv_sleep_time) {
                    if(item.defaultOffTime == 0) {
                        item.defaultOffTime = TimerController.secondsOfDay();
                    }
                }
                Log.d(TAG, "item:"+item.toString());
                Log.d(TAG, "get up:"+TimerController.formatHm(item.defaultOnTime));
                Log.d(TAG, "sleep:"+TimerController.formatHm(item.defaultOffTime));
                adapter.notifyDataSetChanged();
                if(pickerViewId == R.id.tv_get_up_time) {
                    if(item.defaultOnTime != 0) {
                        // The stored seconds split back into the picker's hour and minute; for
                        // example, 27000 gives hour 7 and minute 30.
                        timePicker.setCurrentHour((int) item.defaultOnTime / 3600);
                        timePicker.setCurrentMinute((int) (item.defaultOnTime/60%60));
                    }
                } else if(pickerViewId == R.id.tv_sleep_time) {
                    if(item.defaultOffTime != 0) {
                        timePicker.setCurrentHour((int) item.defaultOffTime / 3600);
                        timePicker.setCurrentMinute((int) (item.defaultOffTime/60%60));
                    }
                }
                builder.setView(timePicker);
                builder.setPositiveButton(R.string.confirm, new TimePickerClickListener(this, timePicker));
                AlertDialog dialog = builder.create();
                // A cancel reaches onCancel, while the confirm button is handled by
                // TimePickerClickListener instead.
                dialog.setOnCancelListener(this);
                dialog.show();
            }

            // The first change event after the dialog opens is skipped.
            private boolean timeInitialized = false;
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                if(!timeInitialized) {
                    timeInitialized = true;
                    return;
                }
                // Each accepted change sets isFolded to false and rebinds the rows, so the new
                // time shows straight away.
                item.isFolded = false;
                if(pickerViewId == R.id.tv_get_up_time) {
                    item.defaultOnTime = toSeconds(hourOfDay, minute);
                } else if(pickerViewId == R.id.tv_sleep_time) {
                    item.defaultOffTime = toSeconds(hourOfDay, minute);
                }
                Log.d(TAG, "set hour:"+hourOfDay+", set minute"+minute);
                Log.d(TAG, "item:"+item);
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Edits one of the two preset counts in a NumberPicker limited to 3 through 60.
         * tv_get_up_last changes onColorPreset and tv_go_to_sleep_last changes offColorPreset. As
         * in TimePickerListener, every value change goes straight into the item, and the values
         * saved at opening let a cancel detect a change. Unlike there, no first event is skipped.
         */
        class CountPickerListener implements DialogInterface.OnCancelListener, View.OnClickListener, NumberPicker.OnValueChangeListener {
            TimerController.CountdownItem item;
            private CountdownAdapter adapter;
            public CountPickerListener(CountdownItem item, CountdownAdapter adapter) {
                this.item = item;
                this.adapter = adapter;
            }
            int pickerViewId;
            private int savedGetUpCount;
            private int savedSleepCount;
            /**
             * Same rule as TimePickerListener.notifyIfChanged, applied to the two preset counts.
             */
            private void notifyIfChanged() {
                if(!item.isOn) {
                    return;
                }
                if(savedGetUpCount != item.onColorPreset || savedSleepCount != item.offColorPreset) {
                    SimpleSwitch sw = (SimpleSwitch) item.view.findViewById(R.id.ss_start_stop);
                    Object indicator = sw.getTag();
                    if(indicator != null && indicator instanceof StateSwitchListener) {
                        ((StateSwitchListener)indicator).refreshSwitch(sw);
                    }
                }
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                notifyIfChanged();
            }
            @Override
            public void onClick(View view) {
                // The snapshot is taken before the picker can change anything.
                savedGetUpCount = item.onColorPreset;
                savedSleepCount = item.offColorPreset;
                pickerViewId = view.getId();
                NumberPicker picker = new NumberPicker(CoreData.activity);
                picker.setOnValueChangedListener(this);
                picker.setMinValue(3);
                picker.setMaxValue(60);
                if(pickerViewId == R.id.tv_get_up_last) {
                    picker.setValue(item.onColorPreset);
                } else if(pickerViewId == R.id.tv_go_to_sleep_last) {
                    picker.setValue(item.offColorPreset);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(CoreData.activity);
                builder.setView(picker);
                builder.setPositiveButton(R.string.confirm, new NumberPickerClickListener(this, picker));
                AlertDialog dialog = builder.create();
                dialog.setOnCancelListener(this);
                dialog.show();
            }

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if(pickerViewId == R.id.tv_get_up_last) {
                    item.onColorPreset = newVal;
                } else if(pickerViewId == R.id.tv_go_to_sleep_last) {
                    item.offColorPreset = newVal;
                }
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * The listener copies the item's times and counts into two requests when it is created.
         */
        public class StateSwitchListener extends StatusListener {

            /**
             * The start request uses slot id 1 with the on time and onColorPreset, and the stop
             * request uses slot id 2 with the off time and offColorPreset. Both are taskType 2
             * with repeatPattern -1, which sets every bit of the mask. The values are copied once
             * here, so a picker edit reaches a request only when buildDayNightRow makes a new
             * listener on the next bind.
             */
            private CountdownItem startRequest = new CountdownItem();
            CountdownItem stopRequest = new CountdownItem();
            Object lock = new Object();
            TimerController.CountdownItem item;

            public StateSwitchListener(TimerController.CountdownItem item, CountdownAdapter adapter) {
                this.item = item;
                startRequest.timerId = 1;
                startRequest.taskType = 2;
                startRequest.countdownSeconds = item.defaultOnTime;
                startRequest.repeatPattern = -1;
                startRequest.onColorPreset = item.onColorPreset;
                stopRequest.timerId = 2;
                stopRequest.taskType = 2;
                stopRequest.countdownSeconds = item.defaultOffTime;
                stopRequest.repeatPattern = -1;
                stopRequest.offColorPreset = item.offColorPreset;
            }

            /**
             * Posts the start request as an AddTimerTask to the group member's slave id.
             * UpdateTimerCallback receives the switch and its previous state.
             */
            private void sendStart(int oldState, SimpleSwitch sw, GroupCtrlItem groupItem) {
                AddTimerTask task = new AddTimerTask(groupItem.getSlave().getId(), startRequest);
                task.setCallback(new UpdateTimerCallback(this, sw, oldState, groupItem));
                TaskPool.getQueue().post(task);
            }

            /**
             * Posts a DeleteTimerTask for the same slave, reporting to DeleteTimerCallback with
             * the switch and its previous state.
             */
            private void sendStop(int oldState, SimpleSwitch sw, GroupCtrlItem groupItem) {
                DeleteTimerTask task = new DeleteTimerTask(groupItem.getSlave().getId(), startRequest);
                task.setCallback(new DeleteTimerCallback(this, sw, oldState, groupItem));
                TaskPool.getQueue().post(task);
            }
            @Override
            public void onStatusChanged(int nState, int oState, SimpleSwitch ssw) {
                Log.d("StateChanged", "new state:" + nState + ", old state:" + oState);
                GroupCtrlItem groupItem = CoreData.getFirstGroup().findItem(item.devId);
                switch(nState) {
                case 0:
                    if(groupItem == null) {
                        showDeviceNotConnected(item.deviceName);
                    } else {
                        item.isOn = !item.isOn;
                        sendStart(oState, ssw, groupItem);
                    }
                    break;
                case 2:
                    if(groupItem == null) {
                        showDeviceNotConnected(item.deviceName);
                    } else {
                        item.isOn = !item.isOn;
                        sendStop(oState, ssw, groupItem);
                    }
                    break;
                default:
                    break;
                }
            }

            /**
             * Posts a WaitTimerRunnable for this listener and switch to TaskPool's queue. The
             * picker listeners call this when a cancelled edit has changed the item.
             */
            public void refreshSwitch(final SimpleSwitch sw) {
                WaitTimerRunnable run = new WaitTimerRunnable(this, sw);
                TaskPool.getQueue().post(run);
            }
        }

        public class ItemSwitchListener extends StatusListener {
            TimerController.CountdownItem item;
            CountdownAdapter adapter;
            public ItemSwitchListener(CountdownAdapter adapter, TimerController.CountdownItem item) {
                this.item = item;
                this.adapter = adapter;
            }
            /**
             * Protocol-version-3 devices get their slot rewritten through
             * TimerTaskConverter.modifyTimer, with isOn set from the new state: 0 gives true and 2
             * gives false. Any other device gets a DeleteTimerTask for the item whichever way the
             * switch moved, with a ToggleTimerCallback holding the group entry and the previous
             * state.
             */
            private void sendSwitchCommand(int oldState, final int newState, SimpleSwitch sw, GroupCtrlItem groupItem) {
                if(isDeviceActive(item)) {
                    item.isOn = newState == 0;
                    TimerTaskConverter.modifyTimer(item, new SwitchToggleCallback(this, sw, oldState));
                    return;
                }
                DeleteTimerTask task = new DeleteTimerTask(groupItem.getSlave().getId(), item);
                task.setCallback(new ToggleTimerCallback(this, sw, groupItem, oldState));
                TaskPool.getQueue().post(task);
            }
            @Override
            public void onStatusChanged(int nState, int oState, SimpleSwitch ssw) {
                // Even protocol-version-3 devices must be in the first group here. If the device
                // is not, a toast is shown and the switch is put back to its previous state.
                GroupCtrlItem groupItem = CoreData.getFirstGroup().findItem(item.devId);
                Log.d(TAG, "devId: " + item.devId + ", gitem: " + groupItem);
                switch(nState) {
                case 0:
                case 2:
                    if(groupItem == null) {
                        showDeviceNotConnected(item.deviceName);
                        ssw.setStatus(oState);
                    } else {
                        sendSwitchCommand(oState, nState, ssw, groupItem);
                    }
                    break;
                default:
                    break;
                }
            }
        }

        /**
         * Toggles whether the row shows its detail panel and copies the new flag into the matching
         * TimerNode's showDetails when one exists. It then rebinds the rows, so buildTimerRow adds
         * or removes the panel.
         */
        private class FolderClickListener implements View.OnClickListener {
            private CountdownItem item;
            CountdownAdapter adapter;

            public FolderClickListener(CountdownAdapter adapter, CountdownItem item) {
                this.item = item;
                this.adapter = adapter;
            }

            @Override
            public void onClick(View v) {
                adapter.dumpState("OnFolderChangedListener");
                item.isFolded = !item.isFolded;
                TimerNode node = CoreData.timerController.storedTimers.get(item.currentUtc);
                if(node != null) {
                    node.showDetails = item.isFolded;
                }
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Opens the editor for a row, and the device must be in the first group or only a toast is
         * shown. Fragment ids 17 and 18 are the same ones that startCountdownSetup and
         * startAlarmSetup use. updateGroupTimer reads start_with_id back from the result to find
         * the node being replaced.
         */
        private class EditClickListener implements View.OnClickListener {
            private CountdownItem item;
            private CountdownAdapter adapter;

            public EditClickListener(CountdownAdapter adapter, CountdownItem item) {
                this.item = item;
                this.adapter = adapter;
            }

            @Override
            public void onClick(View v) {
                UiHelper.ViewAnimator.playDefault(v).start();
                adapter.dumpState("OnEditClickedListner");
                GroupCtrlItem groupItem = CoreData.getFirstGroup().findItem(item.devId);
                if(groupItem == null) {
                    new Throwable().printStackTrace();
                    Toast.makeText(CoreData.activity, R.string.alert_device_not_connected, Toast.LENGTH_SHORT).show();
                    return;
                }

                // pendingItem is set before the task type is checked, so it stays set even for a
                // type that opens no editor.
                adapter.pendingItem = item;
                Intent jump = null;
                switch(item.taskType) {
                case 0:
                    jump = new Intent(CoreData.activity, ContainerActivity.class);
                    jump.putExtra("fragment_id", 17);
                    jump.putExtra("start_with_id", item.currentUtc);
                    jump.putExtra("task_name", item.taskName);
                    jump.putExtra("task_time", item.countdownSeconds);
                    jump.putExtra("task_id", item.taskId);
                    jump.putExtra("task_dev", groupItem.getSlave().getId().getBytes());
                    CoreData.activity.startActivityForResult(jump, REQUEST_MODIFY_COUNT_DOWN);
                    break;
                case 1:
                    jump = new Intent(CoreData.activity, ContainerActivity.class);
                    jump.putExtra("fragment_id", 18);
                    jump.putExtra("start_with_id", item.currentUtc);
                    jump.putExtra("task_name", item.taskName);
                    jump.putExtra("task_time", item.countdownSeconds);
                    jump.putExtra("task_id", item.taskId);
                    jump.putExtra("task_dev", groupItem.getSlave().getId().getBytes());
                    jump.putExtra("task_rep", item.repeatPattern);
                    CoreData.activity.startActivityForResult(jump, REQUEST_MODIFY_ALARM);
                    break;
                default:
                    break;
                }
            }
        }

        /**
         * A linear scan that returns the first row whose currentUtc equals timeId, or null.
         * rebuildTimerList calls it once per node and per slot, so the cost of a rebuild grows
         * with the square of the row count.
         */
        public CountdownItem findItemById(long timeId) {
            for(int i = 0; i < getCount(); i++) {
                CountdownItem item = (CountdownItem) getItem(i);
                if(item.currentUtc == timeId) {
                    return item;
                }
            }
            return null;
        }

        /**
         * Logs every row, then every stored node, between two markers, and changes nothing.
         */
        public void dumpState(String reason) {
            Logger.debug(TAG, "===================start dump===================");
            // 1.adapter
            for(int i = 0; i < getCount(); i++) {
                CountdownItem item = (CountdownItem) getItem(i);
                Logger.debug(TAG, "adapter contained item:" + item);
            }
            // 2.core data
            for(Long key:CoreData.timerController.storedTimers.keySet()) {
                TimerNode nodeDump = CoreData.timerController.storedTimers.get(key);
                Logger.debug(TAG, "core data node:"+nodeDump);
            }
            Logger.debug(TAG, "===================end dump=====================");
        }

        /**
         * Matches the same way as findItemById and logs each row's currentUtc while it scans.
         * CountdownTicker uses it.
         */
        public CountdownItem findItemByIdTraced(long timeId) {
            Log.d(TAG, "adapter trying to get item time:" + timeId);
            for(int i = 0; i < getCount(); i++) {
                CountdownItem item = (CountdownItem) getItem(i);
                Log.d(TAG, "adapter contained an item:" + item.currentUtc);
                if(item.currentUtc == timeId) {
                    return item;
                }
            }
            return null;
        }

        /**
         * Binds a day-night row, reusing convertView when one is given. item.view is pointed at
         * the row so the picker listeners can find its switch later. The switch shows status 1
         * when the item is on and 3 when it is off. Its listener is replaced and also stored as
         * the tag that notifyIfChanged looks up. Counts are padded to two characters, so 5 shows
         * as " 5".
         */
        private View buildDayNightRow(final int pos, final View convertView, ViewGroup parent) {
            View row = convertView;
            if(row == null) {
                row = inflater.inflate(R.layout.timer_list_day_night, null);
            }
            // Clears any row click listener left on a reused view, so the row reacts only through
            // its child views.
            row.setOnClickListener(null);
            CountdownItem item = (CountdownItem) getItem(pos);
            item.view = row;
            Logger.debug("getDayNightView", "called with item:"+item+", pos:"+pos);
            SimpleSwitch sw = (SimpleSwitch) row.findViewById(R.id.ss_start_stop);
            sw.setStatus(item.isOn?1:3);
            StateSwitchListener listener = new StateSwitchListener(item, this);
            sw.statusListeners.clear();
            sw.statusListeners.add(listener);
            sw.setTag(listener);
            TextView tvDevName = (TextView) row.findViewById(R.id.tv_dev_name);
            tvDevName.setText(item.deviceName);
            TextView tvGetUp = (TextView) row.findViewById(R.id.tv_get_up_time);
            TextView tvSleep = (TextView) row.findViewById(R.id.tv_sleep_time);
            TextView tvGetUpLast = (TextView) row.findViewById(R.id.tv_get_up_last);
            TextView tvSleepLast = (TextView) row.findViewById(R.id.tv_go_to_sleep_last);
            tvGetUp.setText(TimerController.formatHm(item.defaultOnTime));
            tvSleep.setText(TimerController.formatHm(item.defaultOffTime));
            tvGetUp.setOnClickListener(new TimePickerListener(item, this));
            tvSleep.setOnClickListener(new TimePickerListener(item, this));
            tvGetUpLast.setOnClickListener(new CountPickerListener(item, this));
            tvSleepLast.setOnClickListener(new CountPickerListener(item, this));
            tvGetUpLast.setText(String.format("%2d", item.onColorPreset));
            tvSleepLast.setText(String.format("%2d", item.offColorPreset));
            return row;
        }

        /**
         * Binds an ordinary timer row. A countdown counts as on only while item.isOn holds and the
         * clock has not passed nextUtc, so an item with isOn true and nextUtc 5,000 ms in the past
         * shows as off. An alarm shows item.isOn as it is. The detail panel is rebuilt on every
         * unfolded bind. A running countdown gets a fresh CountdownTicker.
         */
        private View buildTimerRow(final int pos, final View convertView, ViewGroup parent) {
            View row = convertView;
            if(row == null) {
                row = inflater.inflate(R.layout.timer_list_item, null);
            }
            Logger.debug(TAG, "getView called pos:" + pos);
            CountdownItem item = (CountdownItem) getItem(pos);
            if(item == null) {
                Log.e(TAG, "get item failed!");
                return row;
            }
            item.view = row;
            RelativeLayout topHolder = (RelativeLayout) row.findViewById(R.id.upper_panel);
            topHolder.setOnClickListener(new FolderClickListener(this, item));
            TextView tvTaskName = (TextView) row.findViewById(R.id.tv_countdown_task_name);
            tvTaskName.setText(item.taskName);
            ImageView ivType = (ImageView) row.findViewById(R.id.iv_type);
            ivType.setImageResource(item.taskType == 1?R.drawable.icon_clock:R.drawable.icon_countdown);
            ImageView ivDel = (ImageView) row.findViewById(R.id.iv_del);
            ivDel.setOnClickListener(new DeleteClickListener(item, this));
            SimpleSwitch sw = (SimpleSwitch) row.findViewById(R.id.ss_start_stop);
            sw.statusListeners.clear();
            sw.statusListeners.add(new ItemSwitchListener(this, item));
            boolean needRefresh = false;
            if(item.taskType == 0) {
                needRefresh = true;
            }
            long currMills = System.currentTimeMillis();
            boolean on = false;
            if(needRefresh) {
                if(item.isOn && currMills <= item.nextUtc) {
                    on = true;
                }
            } else {
                on = item.isOn;
            }
            if(on) {
                sw.setStatusAnimated(1, false);
            } else {
                sw.setStatusAnimated(3, false);
            }
            ImageView ivSettgings = (ImageView) row.findViewById(R.id.iv_settings);
            ivSettgings.setOnClickListener(new EditClickListener(this, item));
            LinearLayout theRow = (LinearLayout) row.findViewById(R.id.ll_timer_row);
            // Any view with id rl_timer_detail left in the row from an earlier bind is removed
            // before this item's panel is decided.
            View oldDetail = theRow.findViewById(R.id.rl_timer_detail);
            if (oldDetail != null) {
                theRow.removeView(oldDetail);
            }
            // isFolded true means the panel is hidden, so the item's old panel is detached from
            // whichever row holds it and then dropped.
            if(item.isFolded) {
                Log.d(TAG, "item is folded!");
                if(item.itemView != null) {
                    LinearLayout parentRow = (LinearLayout) item.itemView.getParent();
                    if(parentRow != null) {
                        parentRow.removeView(item.itemView);
                    }
                    item.itemView = null;
                }
            } else {
                Log.d(TAG, "item is not folded");
                // Either way a new panel is inflated, so the item's previous panel is first taken
                // out of its parent by removeFromParent.
                if(item.itemView != null) {
                    Log.d(TAG, "detail view is not null");
                    item.removeFromParent();
                    item.itemView = inflater.inflate(R.layout.timer_list_item_detail, null);
                    theRow.addView(item.itemView);
                } else {
                    item.itemView = inflater.inflate(R.layout.timer_list_item_detail, null);
                    theRow.addView(item.itemView);
                }
                TextView tvDevName = (TextView) item.itemView.findViewById(R.id.tv_dev_name);
                TextView tvCountdownTime = (TextView) item.itemView.findViewById(R.id.tv_countdown_time);
                TextView tvDesc = (TextView) item.itemView.findViewById(R.id.tv_desc);
                tvCountdownTime.setText(item.timeText);
                tvDevName.setText(item.deviceName);
                tvDesc.setText(item.dayText);
                LinearLayout weekdayRow = (LinearLayout) item.itemView.findViewById(R.id.ll_weekdays);
                // Only alarms show the weekday row; countdowns hide it entirely.
                boolean isAlarm = item.taskType == 1;
                if (isAlarm) {
                    weekdayRow.setVisibility(View.VISIBLE);
                    TextView weekDays[] = new TextView[8];
                    weekDays[0] = (TextView) weekdayRow.findViewById(R.id.tv_mon);
                    weekDays[1] = (TextView) weekdayRow.findViewById(R.id.tv_tue);
                    weekDays[2] = (TextView) weekdayRow.findViewById(R.id.tv_wed);
                    weekDays[3] = (TextView) weekdayRow.findViewById(R.id.tv_thu);
                    weekDays[4] = (TextView) weekdayRow.findViewById(R.id.tv_fri);
                    weekDays[5] = (TextView) weekdayRow.findViewById(R.id.tv_sat);
                    weekDays[6] = (TextView) weekdayRow.findViewById(R.id.tv_sun);
                    weekDays[7] = (TextView) weekdayRow.findViewById(R.id.tv_repeat);
                    colorWeekdays(weekDays, item);
                } else {
                    weekdayRow.setVisibility(View.GONE);
                }
            }
            // The row's tag holds its ticker, so each rebind takes the ticker from the last
            // binding off the slow queue before a new one may be started.
            Object tagTicker = row.getTag();
            if(tagTicker instanceof CountdownTicker) {
                CountdownTicker oldTicker = (CountdownTicker) tagTicker;
                TaskPool.getSlowQueue().remove(oldTicker);
            }
            if(on && needRefresh) {
                CountdownTicker ticker = new CountdownTicker(item, this);
                row.setTag(ticker);
                TaskPool.getSlowQueue().schedule(ticker, 1000, 0);
            }
            return row;
        }

        /**
         * Bit i of repeatPattern colours weekDays[i] red, and a clear bit colours it black. Bits 0
         * to 6 are Monday to Sunday and bit 7 is the repeat label, so 0x81 turns Monday and the
         * repeat label red. An array of any other length is left untouched.
         */
        private void colorWeekdays(TextView[] weekDays, CountdownItem item) {
            if(weekDays.length != 8) {
                return;
            }
            for(int i = 0; i < 8; i++) {
                if((item.repeatPattern & (0x1 << i)) != 0) {
                    weekDays[i].setTextColor(Color.RED);
                } else {
                    weekDays[i].setTextColor(Color.BLACK);
                }
            }
        }
        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            switch(mode) {
            case ADD_NORM:
                return buildTimerRow(pos, convertView, parent);
            case ADD_DAYNIGHT:
                return buildDayNightRow(pos, convertView, parent);
            }
            return null;
        }

        @Override
        public void onItemClick(AdapterView parent, View view, int pos, long id) {
            Log.i(TAG, "CountdownAdaper.onItemClick at pos:" + pos);
        }

    }

    /**
     * Updates a running countdown's remaining time, with endTime fixed from nextUtc when the
     * ticker is made. Each run looks the item up again by currentUtc, so it follows the row after
     * a rebuild has replaced the object, and it does nothing on a run where no row has that id.
     * Row updates go to the UI thread through runOnUiThread, so CoreData.activity must be set
     * while it runs.
     */
    public static class CountdownTicker implements Runnable {
        CountdownItem currentItem;
        private CountdownItem item;
        private CountdownAdapter adapter;
        private final long endTime;

        public CountdownTicker(CountdownItem anItem, CountdownAdapter adapter) {
            item = anItem;
            this.adapter = adapter;
            endTime = anItem.nextUtc;
        }

        private void updateRow() {
            CoreData.activity.runOnUiThread(new CountdownTextUpdater(this));
        }

        private void updateRowState(int state) {
            CoreData.activity.runOnUiThread(new SwitchStateUpdater(this, state));
        }

        @Override
        public void run() {
            Log.d(TAG, "Updating item countdown: " + item);
            currentItem = adapter.findItemByIdTraced(item.currentUtc);
            if(currentItem == null) {
                return;
            }
            // Each tick forces the detail panel open, so a counting item is shown unfolded on its
            // next bind.
            currentItem.isFolded = false;
            // Once the end time is reached, the item and its node are switched off and the text
            // goes back to the full duration. The ticker then leaves the slow queue, and the
            // switch is shown in state 3, the off state that buildTimerRow uses.
            if(System.currentTimeMillis() >= endTime) {
                currentItem.isOn = false;
                currentItem.timeText = TimerController.formatHms(currentItem.countdownSeconds);
                TimerNode node = CoreData.timerController.storedTimers.get(currentItem.currentUtc);
                Log.d("zzzx", "" + node);
                if(node != null) {
                    node.isOn = false;
                }
                TaskPool.getSlowQueue().remove(this);
                updateRow();
                updateRowState(3);
            } else {
                // Shows the remaining whole seconds, truncated, so 65,400 ms left shows as
                // formatHms(65).
                currentItem.timeText = TimerController.formatHms((endTime - System.currentTimeMillis()) / 1000);
                updateRow();
            }
        }
    }

    /**
     * Opens the countdown editor with fragment id 17 and no extras, so the result is handled as a
     * new countdown.
     */
    private void startCountdownSetup() {
        Log.d(TAG, "onCountDownItemSelected!");
        Intent jump = new Intent(getActivity(), ContainerActivity.class);
        jump.putExtra("fragment_id", 17);
        getActivity().startActivityForResult(jump, REQUEST_ADD_COUNT_DOWN);
    }

    /**
     * Does the same for alarms with fragment id 18, so handleAlarmResult treats the result as a
     * new alarm.
     */
    private void startAlarmSetup() {
        Log.d(TAG, "onAlarmItemSelected!");
        Intent jump = new Intent(getActivity(), ContainerActivity.class);
        jump.putExtra("fragment_id", 18);
        getActivity().startActivityForResult(jump, REQUEST_ADD_ALARM);
    }

    /**
     * The fragment itself handles the choice in onClick, where index 0 starts an alarm and 1 a
     * countdown, so the order of R.array.timer_task_types must match.
     */
    final void showAddTimerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.select_timer_type);
        builder.setItems(R.array.timer_task_types, this);
        AlertDialog addDialog = builder.create();
        addDialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_timer, container, false);
        addTimerButton = (ImageView) rootView.findViewById(R.id.btn_add_timer_task);
        addTimerButton.setOnClickListener(new ToggleClickListener(this));
        timerListView = (ListView) rootView.findViewById(R.id.lv_countdown);
        timerAdapter = new CountdownAdapter(getActivity(), R.layout.timer_list_item, getActivity().getLayoutInflater(), AddMode.ADD_NORM, new RefreshTask(this));
        timerListView.setAdapter(timerAdapter);
        timerListView.setOnItemClickListener(timerAdapter);
        loadTimers();
        return rootView;
    }

    /**
     * Builds the toast text as the device string, a space, the name, a space and the not-connected
     * string. The Throwable is only printed to the log. CoreData.activity must be set.
     */
    public static void showDeviceNotConnected(String deviceName) {
        Resources res = CoreData.activity.getResources();
        String prefix = res.getString(R.string.device);
        String suffix = res.getString(R.string.not_connected);
        new Throwable().printStackTrace();
        UiHelper.showToast(prefix + " " + deviceName + " " + suffix, false);
    }

    /**
     * True only for a device that idManager knows and whose protocol version is 3. A null item, a
     * null devId or an unknown device gives false.
     */
    public static boolean isDeviceActive(CountdownItem item) {
        if(item == null || item.devId == null) {
            return false;
        }
        BaseDevice dev = CoreData.getInstance().idManager.getDevice(item.devId);
        return dev != null && dev.getProtocolVersion() == 3;
    }

    /**
     * Turns an alarm editor result into a new enabled item. The result is dropped silently when it
     * lacks a task name, a task_id or a valid device id. Unlike a countdown, a time of 0 is
     * accepted, which is midnight. The repeat mask defaults to 0 when task_rep is absent.
     */
    private void handleAlarmResult(Intent data, boolean isModify) {
        String taskName = data.getStringExtra("task_name");
        if(taskName == null) {
            return;
        }
        int taskId = data.getIntExtra("task_id", -1);
        if(taskId == -1) {
            return;
        }
        long timeSeconds = data.getLongExtra("task_time", 0);
        UniId devUid = new UniId(data.getByteArrayExtra("task_dev"));
        if(!devUid.isValid()) {
            return;
        }
        byte repeat = data.getByteExtra("task_rep", (byte)0);
        CountdownItem newItem = new CountdownItem();
        newItem.taskName = taskName;
        newItem.taskType = 1;
        newItem.taskId = taskId;
        newItem.countdownSeconds = timeSeconds;
        newItem.timeText = TimerController.formatHms(timeSeconds);
        newItem.isFolded = false;
        newItem.isOn = true;
        newItem.dayText = TimerController.getPresetName(taskId, getActivity());
        newItem.repeatPattern = repeat;
        byte[] id = data.getByteArrayExtra("task_dev");
        if (id != null) {
            newItem.devId = new UniId(id);
        }
        applyTimerUpdate(newItem, data, isModify);
    }

    /**
     * Drops the update with a warning when idManager does not know the device. Protocol version 2
     * goes to the group task path, and every other version goes to the slot path in
     * dispatchTimerSave.
     */
    private void applyTimerUpdate(CountdownItem newItem, Intent data, boolean isModify) {
        BaseDevice dev = CoreData.getInstance().idManager.getDevice(newItem.devId);
        if(dev == null) {
            Log.w(TAG, "Cannot update timer for item.devId (not exist): " + newItem.devId + "/" + newItem);
            return;
        }
        if(dev.getProtocolVersion() == 2) {
            updateGroupTimer(newItem, data, isModify);
        } else {
            dispatchTimerSave(newItem, data, isModify);
        }
    }

    /**
     * On a modify, the item takes pendingItem's slot index, so the edited slot is overwritten
     * instead of a free one being taken; this needs pendingItem to be still set from
     * EditClickListener. A new timer goes to addTimer, which picks a free slot or reports that the
     * table is full. TimerUpdateCallback gets the item and the result intent.
     */
    private void dispatchTimerSave(CountdownItem newItem, Intent data, boolean isModify) {
        TimerUpdateCallback callback = new TimerUpdateCallback(this, newItem, data);
        if(isModify) {
            newItem.timerId = timerAdapter.pendingItem.timerId;
            TimerTaskConverter.modifyTimer(newItem, callback);
        } else {
            TimerTaskConverter.addTimer(newItem, callback);
        }
    }

    /**
     * Needs the device in the first group, or a toast is shown and nothing is sent. The item takes
     * the group member's name, and a new timer posts the AddTimerTask. A modify looks up
     * start_with_id, the edited row's currentUtc, and copies the stored node's timerId into the
     * item. It then posts a DeleteTimerTask whose TimerLoadCallback receives the group entry, the
     * item and that id. When the id is 0 or has no node, nothing is posted.
     */
    private void updateGroupTimer(CountdownItem newItem, Intent data, boolean isModify) {
        GroupCtrlItem groupItem = CoreData.getFirstGroup().findItem(newItem.devId);
        if(groupItem == null) {
            Log.e(TAG, "device not found in current group!");
            showDeviceNotConnected(newItem.deviceName);
            return;
        }
        newItem.deviceName = groupItem.getSlave().getName();
        AddTimerTask addTask = new AddTimerTask(groupItem.getSlave().getId(), newItem);
        addTask.setCallback(new AddTimerTaskCallback(this));
        if(!isModify) {
            TaskPool.getQueue().post(addTask);
        } else {
            long timerId = data.getLongExtra("start_with_id", 0L);
            newItem.currentUtc = timerId;
            if(timerId != 0) {
                TimerNode node = CoreData.timerController.storedTimers.get(timerId);
                if(node != null) {
                    newItem.timerId = node.timerId;
                    Logger.debug(TAG, "item to delete:" + newItem);
                    DeleteTimerTask delTask = new DeleteTimerTask(groupItem.getSlave().getId(), newItem);
                    delTask.setCallback(new TimerLoadCallback(this, groupItem, newItem, timerId));
                    TaskPool.getQueue().post(delTask);
                    Logger.debug("timing", "delete task pushed!");
                }
            }
        }
    }

    /**
     * Turns a countdown editor result into a new enabled item with no repeat mask. A missing task
     * name, a missing task_id or a duration of 0 drops the result with an error log. oldSeconds
     * stays 0, so the text shows the full duration: 90 gives formatHms(90). devId is set only when
     * task_dev is present.
     */
    private void handleCountdownResult(Intent data, boolean isModify) {
        String taskName = data.getStringExtra("task_name");
        if(taskName == null) {
            Log.e(TAG, "result has no task name!");
            return;
        }
        int taskId = data.getIntExtra("task_id", -1);
        if(taskId == -1) {
            Log.e(TAG, "result task id not found");
            return;
        }
        long timeSeconds = data.getLongExtra("task_time", 0);
        if(timeSeconds == 0) {
            Log.e(TAG, "result count down is zero!");
            return;
        }
        long oldSeconds = 0;
        CountdownItem newItem = new CountdownItem();
        newItem.taskName = taskName;
        newItem.taskType = 0;
        newItem.taskId = taskId;
        newItem.countdownSeconds = timeSeconds;
        newItem.timeText = TimerController.formatHms(timeSeconds - oldSeconds);
        newItem.isFolded = false;
        newItem.isOn = true;
        newItem.dayText = TimerController.getPresetName(taskId, getActivity());
        newItem.repeatPattern = 0;
        byte[] id = data.getByteArrayExtra("task_dev");
        if (id != null) {
            newItem.devId = new UniId(id);
        }
        applyTimerUpdate(newItem, data, isModify);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        CoreData.activity = getActivity();
        switch (requestCode) {
        case REQUEST_ADD_COUNT_DOWN:
            switch(resultCode) {
            case Activity.RESULT_OK:
                handleCountdownResult(data, false);
                break;
            case Activity.RESULT_CANCELED:
                Log.d(TAG, "add countdown cancled by user");
                break;
            }
            break;
        case REQUEST_ADD_ALARM:
            if (resultCode == Activity.RESULT_OK) {
                handleAlarmResult(data, false);
            }
            break;
        case REQUEST_MODIFY_COUNT_DOWN:
            if (resultCode == Activity.RESULT_OK) {
                handleCountdownResult(data, true);
            } else {
                timerAdapter.pendingItem = null;
            }
            break;
        case REQUEST_MODIFY_ALARM:
            if (resultCode == Activity.RESULT_OK) {
                handleAlarmResult(data, true);
            } else {
                timerAdapter.pendingItem = null;
            }
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshTimersOnUi();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveItemPositions();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case 0:
            startAlarmSetup();
            break;
        case 1:
            startCountdownSetup();
            break;
        }
        dialog.dismiss();
    }
}
