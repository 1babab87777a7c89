/*
 * Keeps a local, per-device table of timer slots, edits a slot's schedule and action, and sends
 * changed slots to the device through a task queue. getTimerConfig creates a seven-slot
 * TimerConfig the first time a known device is asked for and hands back a copy. Callers set times,
 * weekdays and an action on a DeviceInvokedTimerItemConfig, then call modifyTimer or deleteTimer,
 * which enqueue a ModifyTask. The task either replaces the slot locally or encodes the action into
 * a frame and sends it with device.asyncSession. The configs map is the shared state, and some of
 * its uses lock on it.
 */
package com.ws.up.frame.devices.slaves;

import android.text.format.DateUtils;
import android.util.Log;

import com.ws.sdk.api.OperationCallback;
import com.ws.up.base.codec.BasePacket.CommandPacket;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.ui.config.StringTable;
import com.ws.up.ui.config.UIConfig;
import com.ws.utils.ByteUtil;
import com.ws.utils.CloneUtil;
import com.ws.utils.DayOfWeekHelper;
import com.ws.utils.ISRUtil;
import com.ws.utils.ISaveRestore;
import com.ws.utils.Util;
import com.ws.utils.TransQueues.TransQueue;
import com.ws.utils.TransQueues.TransTask;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

/**
 * 本地定时管理器，实现协议的定时模型。
 */
public class TimerManager implements ISaveRestore {

    static final String TAG = TimerManager.class.getSimpleName();

    /**
     * Base for what a device timer does when it fires. The type field tells the subclasses apart:
     * each subclass constructor sets 0 to 5, and DeviceInvokedTimerItemConfig saves it separately
     * so restore can build the right subclass before reading its fields. The default 6 matches no
     * case in that switch.
     */
    public static abstract class DeviceTimerInvokedAction extends CloneUtil.CloneableConfig implements ISaveRestore {
        protected int type = 6;
        /**
         * The returned act is what DeviceInvokedTimerItemConfig.applyAction encodes into trigCmd,
         * so a null result leaves the previous trigCmd in place.
         */
        public abstract StandardSlave.BaseAct toAction();
        @Override
        public void save(Map s) {
            ISRUtil.saveInteger(type, "type", s);
        }
        @Override
        public Object restore(Map s) {
            type = ISRUtil.restoreInteger(type, "type", s);
            return this;
        }
        //Used for builtin actions
        public String toString() { return ""; }

        /**
         * Type 0: switches the device on or off, depending on the on flag.
         */
        public static class OnOff extends DeviceTimerInvokedAction {
            public boolean on;
            @Deprecated
            public OnOff() { type = 0; }
            public StandardSlave.BaseAct toAction() { return new StandardSlave.OnOffAct(on); }
            @Override
            public void save(Map s) {
                super.save(s);
                ISRUtil.saveBoolean(on, "onOff", s);
            }
            @Override
            public Object restore(Map s) {
                super.restore(s);
                on = ISRUtil.restoreBoolean(on, "onOff", s);
                return this;
            }
            @Override
            public boolean equals(Object o) {
            	// Equality looks only at the on flag.
            	return o != null && o instanceof OnOff && ((OnOff)o).on == on;
            }
            public String toString() { return on ? StringTable.getString(4) : StringTable.getString(5); }
        }

        /**
         * Type 1: carries a full RGBCW context and hands it back unchanged as the act.
         */
        public static class RGBCW extends DeviceTimerInvokedAction {
        	public StandardSlave.RGBCWContext rgbcwContext;
        	@Deprecated
            public RGBCW() { type = 1; }
            @Override
            public StandardSlave.BaseAct toAction() { return rgbcwContext; }
            @Override
            public void save(Map s) {
                super.save(s);
                ISRUtil.saveObject(rgbcwContext, "rgbcw", s);
            }
            @Override
            public Object restore(Map s) {
                super.restore(s);
                rgbcwContext = (StandardSlave.RGBCWContext)ISRUtil.restoreObject(rgbcwContext, "rgbcw", s);
                return this;
            }
            @Override
            public boolean equals(Object o) {
            	// Contexts are compared by reference, so two RGBCW actions holding separate but
            	// equal-looking contexts are not equal.
            	return o != null && o instanceof RGBCW && ((RGBCW)o).rgbcwContext == rgbcwContext;
            }
            public String toString() { return StringTable.getString(19); }
        }

        /**
         * Type 2: sets an absolute value in CommValue mode.
         */
        public static class Value extends DeviceTimerInvokedAction {
            public long value = 0;
            @Deprecated
            public Value() { type = 2; }
            /**
             * Copies the value from the action's frame; only that number is kept, not the act
             * object.
             */
            public Value(StandardSlave.ModeValueAct action) { type = 2; value = action.toFrame().value; }
            public StandardSlave.BaseAct toAction() { return new StandardSlave.ModeValueAct(StandardSlave.ModeAct.Mode.CommValue, value);  }
            @Override
            public void save(Map s) {
                super.save(s);
                ISRUtil.saveLong(value, "value", s);
            }
            @Override
            public Object restore(Map s) {
                super.restore(s);
                value = ISRUtil.restoreLong(value, "value", s);
                return this;
            }
            @Override
            public boolean equals(Object o) {
            	return o != null && o instanceof Value && ((Value)o).value == value;
            }
            public String toString() { return StringTable.getString(22); }
        }

        /**
         * Type 3: steps the CommValue by delta instead of setting an absolute value, using
         * ModeStepAct rather than ModeValueAct.
         */
        public static class Delta extends DeviceTimerInvokedAction {
            public long delta;
            @Deprecated
            public Delta() { type = 3; }
            public StandardSlave.BaseAct toAction() { return new StandardSlave.ModeStepAct(StandardSlave.ModeAct.Mode.CommValue, delta);  }
            @Override
            public void save(Map s) {
                super.save(s);
                ISRUtil.saveLong(delta, "delta", s);
            }
            @Override
            public Object restore(Map s) {
                super.restore(s);
                delta = ISRUtil.restoreLong(delta, "delta", s);
                return this;
            }
            @Override
            public boolean equals(Object o) {
            	return o != null && o instanceof Delta && ((Delta)o).delta == delta;
            }
            public String toString() { return StringTable.getString(23); }
        }

        /**
         * Type 4: one of a fixed set of preset actions, chosen by typeId. typeId is the case
         * number in toAction and the index into actionIds for the label.
         */
        public static class BuiltinActions extends DeviceTimerInvokedAction {
            protected int typeId = 0;
            @Deprecated
            public BuiltinActions() { type = 4; }
            public BuiltinActions(int t) { type = 4; typeId = t; }

            /**
             * Maps typeId to a StringTable index for toString; for example, typeId 15 gives
             * actionIds[15] = 24.
             */
            private static final int[] actionIds = new int[] { 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18,
                    24, 20, 21, 25, 26, 27, 28 };

            static {
                // Fails class initialisation unless exactly 22 label ids are listed, so the label
                // table and the preset count cannot drift apart silently.
                if (22 != actionIds.length)
                    throw new IllegalArgumentException("Please make sure TypeId(22) == idToLcStr.length(" + actionIds.length + ")");
            }

            /**
             * typeId 0 and 1 switch the device on and off. 2 to 7 are single ColorPoint scenes,
             * and 8 to 10 are single UIColor scenes. 11 to 13 and 15 add nodes and repeat, while
             * 14 adds a position node and does not repeat. 18 to 21 are built from
             * UIConfig.breathTables rows 6, 9, 10 and 11. Any other id, including 16, 17 and
             * out-of-range values, returns null.
             */
            public StandardSlave.BaseAct toAction() {
                StandardSlave.BaseAct b = null;
                switch (typeId) {
                    case 0: b = new StandardSlave.OnOffAct(true); break;
                    case 1: b = new StandardSlave.OnOffAct(false); break;
                    case 2: b = new StandardSlave.RGBCWContext(new Util.ColorPoint(1.0, 0.15)); break;
                    case 3: b = new StandardSlave.RGBCWContext(new Util.ColorPoint(1.0, 0.3)); break;
                    case 4: b = new StandardSlave.RGBCWContext(new Util.ColorPoint(1.0, 1.0)); break;
                    case 5: b = new StandardSlave.RGBCWContext(new Util.ColorPoint(0.0, 0.15)); break;
                    case 6: b = new StandardSlave.RGBCWContext(new Util.ColorPoint(0.0, 0.3)); break;
                    case 7: b = new StandardSlave.RGBCWContext(new Util.ColorPoint(0.0, 1.0)); break;
                    case 8: b = new StandardSlave.RGBCWContext(new Util.UIColor(0.98, 1.0, 1.0)); break;
                    case 9: b = new StandardSlave.RGBCWContext(new Util.UIColor(0.382, 1.0, 1.0)); break;
                    case 10: b = new StandardSlave.RGBCWContext(new Util.UIColor(0.6, 1.0, 1.0)); break;//Blue
                    case 11: b = new StandardSlave.RGBCWContext(new Util.UIColor(0.98, 1.0, 1.0)).addNode(new Util.UIColor(0.98, 1.0, 0.0), 1.5, 0.2).setRepeat(true); break;
                    case 12: b = new StandardSlave.RGBCWContext(new Util.UIColor(0.333, 1.0, 1.0)).addNode(new Util.UIColor(0.382, 1.0, 0.0), 1.5, 0.2).setRepeat(true); break;
                    case 13: b = new StandardSlave.RGBCWContext(new Util.UIColor(0.58, 1.0, 1.0)).addNode(new Util.UIColor(0.6, 1.0, 0.0), 1.5, 0.2).setRepeat(true); break;
                    case 14: b = new StandardSlave.RGBCWContext(new Util.ColorPoint(0.0, 1.0)).addPosNode(new Util.ColorPoint(0.0, 0.3), 1.5, 0.2); break;
                    case 15: b = new StandardSlave.RGBCWContext(new Util.UIColor(0.0, 1.0, 1.0)).addNode(new Util.UIColor(0.382, 1.0, 1.0), 1.5, 0.2).
                            addNode(new Util.UIColor(0.6, 1.0, 1.0), 1.5, 0.2).
                            addNode(new Util.UIColor(1.0, 1.0, 1.0), 1.5, 0.2)
                            .setRepeat(true);
                        break;
                    case 18: b = StandardSlave.RGBCWContext.fromRows(UIConfig.breathTables[6]); break;
                    case 19: b = StandardSlave.RGBCWContext.fromRows(UIConfig.breathTables[9]); break;
                    case 20: b = StandardSlave.RGBCWContext.fromRows(UIConfig.breathTables[10]); break;
                    case 21: b = StandardSlave.RGBCWContext.fromRows(UIConfig.breathTables[11]); break;
                }
                return b;
            }
            @Override
            public void save(Map s) {
                super.save(s);
                ISRUtil.saveInteger(typeId, "typeId", s);
            }
            public int getTypeId() { return typeId; }
            @Override
            public Object restore(Map s) {
                super.restore(s);
                typeId = ISRUtil.restoreInteger(typeId, "typeId", s);
                return this;
            }
            @Override
            public boolean equals(Object o) {
            	return o != null && o instanceof BuiltinActions && ((BuiltinActions)o).typeId == typeId;
            }
            /**
             * Ids outside 0..21 get an empty label rather than an index error.
             */
            public String toString() { return typeId >= 0 && typeId < actionIds.length ? StringTable.getString(actionIds[typeId]) : ""; }
        }

        /**
         * Type 5: a day or night scene. A new instance defaults to 15.0 hours and day mode.
         */
        public static class DayNight extends DeviceTimerInvokedAction {
            public double hours;
            public boolean isDay;
            @Deprecated
            public DayNight() {
                type = 5;
                this.hours = 15.0;
                this.isDay = true;
            }
            /**
             * Hours are truncated to an int for the scene packet, so 15.7 is sent as 15.
             */
            public StandardSlave.BaseAct toAction() { return new StandardSlave.RGBCWContext(new CommandPacket.ColorScenePacket(isDay, (int)this.hours)); }
            @Override
            public void save(Map s) {
                super.save(s);
                ISRUtil.saveBoolean(isDay, "isDay", s);
                // Stores hours times 1000 as a long under the key "lastMinutes". For example, 15.5
                // is saved as 15500 and read back as 15.5, and anything finer than a thousandth is
                // lost.
                ISRUtil.saveLong((long)(hours * 1000.0), "lastMinutes", s);
            }
            @Override
            public Object restore(Map s) {
                super.restore(s);
                isDay = ISRUtil.restoreBoolean(isDay, "isDay", s);
                // Passes 0L rather than the current hours as the first argument, unlike the other
                // restores here.
                hours = ISRUtil.restoreLong(0L, "lastMinutes", s) / 1000.0;
                return this;
            }
            @Override
            public boolean equals(Object o) {
                return o != null && o instanceof DayNight && ((DayNight)o).hours == hours && ((DayNight)o).isDay == isDay;
            }
            public String toString() { return StringTable.getString(isDay ? 20 : 21); }
        }
    }

    /**
     * Shared schedule fields for all timer kinds. Times are epoch milliseconds. invokeType is 1
     * after setDelay and 0 after a time-of-day setter. repeatWeekdays is a bit mask in which bit j
     * stands for weekday j (0..6).
     */
    public static abstract class BaseTimerItemConfig extends CloneUtil.CloneableConfig implements ISaveRestore  {
        public int timerId;
        /**
         * Refreshed by updateSetupTime whenever a setter changes the schedule. setDelay and
         * getInvokeDelay measure from it.
         */
        public long setupUtc = System.currentTimeMillis();

        public int invokeType = 1;
        /**
         * Zero means no invoke time is set. disable writes it, hasInvokeTime tests it, and
         * TimerConfig.getFreeTimer picks such slots first.
         */
        public long invokeUtc = 0;

        public boolean repeatHolidays = false;
        public byte repeatWeekdays = 0;

        public boolean enableNotifyAppLocally = false;
        public boolean isEnabled = false;

        public String title = "A simple timer";
        public String desc = "Simple timer";

        public String describe() {
            return "timerId:" + timerId + ", setupUtc:" + setupUtc +
                    ", invokeUtc:" + invokeUtc + ", repeatHolidays:" + repeatHolidays + ", repeatWeekdays:" + repeatWeekdays +
                    ", enableNotifyAppLocally: " + enableNotifyAppLocally + ", isEnable:" + isEnabled
                    + ", title:" + title + ", desc:" + desc;
        }
        @Override
        public void save(Map s) {
            ISRUtil.saveInteger(timerId, "timerId", s);
            ISRUtil.saveLong(setupUtc, "setupUtc", s);
            ISRUtil.saveInteger(invokeType, "invokeType", s);
            ISRUtil.saveLong(invokeUtc, "invokeUtc", s);
            ISRUtil.saveBoolean(repeatHolidays, "repeatHolidays", s);
            // The byte is widened to an int for storage and cast back on restore, so a mask with
            // bit 7 set comes back unchanged.
            ISRUtil.saveInteger((int) repeatWeekdays, "repeatWeekdays", s);
            ISRUtil.saveBoolean(enableNotifyAppLocally, "enableNotifyAppLocally", s);
            ISRUtil.saveBoolean(isEnabled, "isEnabled", s);
            ISRUtil.saveObject(title, "title", s);
            ISRUtil.saveObject(desc, "desc", s);
        }
        @Override
        public Object restore(Map s) {
            timerId = ISRUtil.restoreInteger(timerId, "timerId", s);
            setupUtc = ISRUtil.restoreLong(setupUtc, "setupUtc", s);
            invokeType = ISRUtil.restoreInteger(invokeType, "invokeType", s);
            invokeUtc = ISRUtil.restoreLong(invokeUtc, "invokeUtc", s);
            repeatHolidays = ISRUtil.restoreBoolean(repeatHolidays, "repeatHolidays", s);
            int wd = ISRUtil.restoreInteger((int) repeatWeekdays, "repeatWeekdays", s);
            repeatWeekdays = (byte) wd;
            enableNotifyAppLocally = ISRUtil.restoreBoolean(enableNotifyAppLocally, "enableNotifyAppLocally", s);
            isEnabled = ISRUtil.restoreBoolean(isEnabled, "isEnabled", s);
            title = (String) ISRUtil.restoreObject(title, "title", s);
            desc = (String) ISRUtil.restoreObject(desc, "desc", s);
            return this;
        }

        /**
         * After setDelay(d), this returns d until setupUtc is refreshed again.
         */
        public long getInvokeDelay() {
            return invokeUtc - setupUtc;
        }

        public void updateSetupTime() {
            setupUtc = System.currentTimeMillis();
        }

        /**
         * A disabled timer always counts as expired. An enabled one counts as expired only if no
         * weekday bit 0..6 is set, holidays are not repeated, and invokeUtc is already in the
         * past. While enabled, a weekly repeating timer never expires.
         */
        public boolean isExpired() {
            return !isEnabled || ((repeatWeekdays & 0x7F) == 0x00 && !repeatHolidays && invokeUtc < System.currentTimeMillis() );
        }

        /**
         * Clearing invokeUtc makes hasInvokeTime false, so getFreeTimer will reuse this slot
         * first.
         */
        public void disable() {
            invokeUtc = 0;
            isEnabled = false;
        }

        public BaseTimerItemConfig setTitleAndDesc(String t, String d) {
            title = t; desc = d;
            return this;
        }

        public boolean hasInvokeTime() {
            return invokeUtc != 0;
        }

        /**
         * Takes today's GMT date at the given hour, minute and second. MILLISECOND is not set, so
         * the current millisecond carries over into the result.
         */
        protected BaseTimerItemConfig setGmtInvokeTime(int hour, int minutes, int secs) {
            Calendar cd = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            cd.set(Calendar.HOUR_OF_DAY, hour);
            cd.set(Calendar.MINUTE, minutes);
            cd.set(Calendar.SECOND, secs);

            invokeUtc = cd.getTimeInMillis();
            // Rolls forward a day at a time until the time is not in the past. For example, at
            // 20:00 GMT, asking for 08:00 gives tomorrow at 08:00.
            while (invokeUtc < System.currentTimeMillis()) {
                invokeUtc += DateUtils.DAY_IN_MILLIS;
            }

            this.invokeType = 0;
            updateSetupTime();
            Log.i(TAG, "setupUTC: (" + new Date(setupUtc) + "), invokeUTC: (" + new Date(invokeUtc) + ")");

            return this;
        }

        // Sets the repeat weekdays and moves the invoke time to the next selected weekday.
        public BaseTimerItemConfig setRepeatWeekdays(byte days) {
            this.repeatWeekdays = days;
            // A mask with only bit 7 set is treated as no repeat days.
            if (repeatWeekdays == (byte)0x80) repeatWeekdays = 0;

            long currentMillis = System.currentTimeMillis();

            DayOfWeekHelper dowh = new DayOfWeekHelper(currentMillis, "GMT");

            int startWeekday = dowh.getDayOfWeek();
            // Epoch time is counted from GMT midnight, so the remainder modulo one day is the GMT
            // time of day.
            long invokeTime = (invokeUtc % DateUtils.DAY_IN_MILLIS); // time of day of the invoke time

            // If the invoke time of day has already passed today, the search starts from tomorrow.
            // startWeekday may then be 7, which the modulo below folds back to 0.
            if ((invokeTime  < (currentMillis % DateUtils.DAY_IN_MILLIS)))
                startWeekday++;

            // Visits weekdays from the farthest to the nearest counted from startWeekday, and each
            // selected day overwrites invokeUtc, so the nearest selected day wins. With
            // startWeekday 2 and bits 1 and 4 set, day 1 is visited first and day 4 later, leaving
            // day 4. With no bits set, invokeUtc is left unchanged.
            for(int i = 6; i >= 0; i--){
                int j = (i + startWeekday) % 7;
                if((repeatWeekdays & (1 << j)) == 0)
                    continue;
                moveToWeekday(j);
            }

            updateSetupTime();
            return this;
        }

        // Moves the invoke time to the given weekday (GMT based), keeping its time of day.
        protected BaseTimerItemConfig moveToWeekday(int daysOfWeek)
        {
            // A day outside 0..6 leaves invokeUtc untouched, but setupUtc is still refreshed and
            // the log line still printed.
            if((daysOfWeek >= 0) && (daysOfWeek <= 6)){
                long currentMillis = System.currentTimeMillis();
                int currDayOfWeek = (new DayOfWeekHelper(currentMillis, "GMT")).getDayOfWeek();
                int targetWeekday = 0;
                // A weekday earlier in the week than today is moved to next week. For example,
                // with today 3 and a target of 1, the target becomes 8 and five days are added.
                if(daysOfWeek < currDayOfWeek)
                    targetWeekday = daysOfWeek + 7;
                else
                    targetWeekday = daysOfWeek;
                // Floors the current time to GMT midnight, then adds back the invoke time of day.
                invokeUtc = (long)(currentMillis/(DateUtils.DAY_IN_MILLIS)) * DateUtils.DAY_IN_MILLIS + (invokeUtc % DateUtils.DAY_IN_MILLIS); //today at the invoke time of day
                invokeUtc +=  (targetWeekday - currDayOfWeek) * DateUtils.DAY_IN_MILLIS;
                // Covers the case where the target is today but the time of day has already
                // passed, by pushing it one week ahead.
                while(invokeUtc < currentMillis){
                    invokeUtc += 7 * DateUtils.DAY_IN_MILLIS;	//Add a week
                }
            }
            updateSetupTime();
            Log.i(TAG, "setupUTC: (" + (new Date(setupUtc)) + "), invokeUTC: (" + (new Date(invokeUtc)) + ")");
            return this;
        }


        // Moves the invoke time to the given weekday in local time (Monday = 0), keeping its time of day.
        protected BaseTimerItemConfig moveToLocalWeekday(int daysOfWeek) {
            if ((daysOfWeek >= 0) && (daysOfWeek <= 6)) {
                Calendar cd = Calendar.getInstance();
                long currentMillis = System.currentTimeMillis();
                cd.setTimeInMillis(currentMillis);
                // Calendar numbers Sunday as 1 through Saturday as 7. Subtracting 2 gives Monday 0
                // through Saturday 5, and Sunday's -1 becomes 6.
                int currDayOfWeek = cd.get(Calendar.DAY_OF_WEEK) - 2;
                if(currDayOfWeek < 0) currDayOfWeek += 7;

                int targetWeekday = 0;
                if (daysOfWeek < currDayOfWeek)
                    targetWeekday = daysOfWeek + 7;//Calculate next week
                else
                    targetWeekday = daysOfWeek;
                // Today's local date at the invoke time's local time of day.
                Calendar invoke = Calendar.getInstance();
                invoke.setTimeInMillis(invokeUtc);
                // Copies the hour, minute, second and millisecond of invokeUtc in the default zone
                // onto today's local date.
                cd.set(Calendar.HOUR_OF_DAY, invoke.get(Calendar.HOUR_OF_DAY));
                cd.set(Calendar.MINUTE, invoke.get(Calendar.MINUTE));
                cd.set(Calendar.SECOND, invoke.get(Calendar.SECOND));
                cd.set(Calendar.MILLISECOND, invoke.get(Calendar.MILLISECOND));
                invokeUtc = cd.getTimeInMillis(); //today at the invoke time of day
                // Adds whole days as fixed 24-hour blocks of milliseconds.
                invokeUtc += (targetWeekday - currDayOfWeek) * DateUtils.DAY_IN_MILLIS;
                while (invokeUtc < currentMillis) {
                    invokeUtc += 7 * DateUtils.DAY_IN_MILLIS;   //Add a week
                }
            }
            updateSetupTime();
            return this;
        }

        /**
         * Local-time counterpart of setRepeatWeekdays. It selects the nearest chosen weekday in
         * the same way, then moves to it with moveToLocalWeekday.
         */
        public BaseTimerItemConfig setRepeatWeekdaysLocal(byte days) {

            this.repeatWeekdays = days;
            if (repeatWeekdays == (byte) 0x80) repeatWeekdays = 0;

            long currentMillis = System.currentTimeMillis();
            int startWeekday = (new DayOfWeekHelper(currentMillis)).getDayOfWeek(); //Localtime

            // Local times of day, as the weekday is local.
            if ((invokeUtc + TimeZone.getDefault().getOffset(invokeUtc)) % DateUtils.DAY_IN_MILLIS
                    < (currentMillis + TimeZone.getDefault().getOffset(currentMillis)) % DateUtils.DAY_IN_MILLIS)
                startWeekday++;

            // As in setRepeatWeekdays, the last call, which is the nearest selected local weekday,
            // decides invokeUtc.
            for (int i = 6; i >= 0; i--) {
                int j = (i + startWeekday) % 7;
                if ((repeatWeekdays & (1 << j)) == 0)
                    continue;
                moveToLocalWeekday(j);
            }
            updateSetupTime();

            return this;
        }

        /**
         * setupUtc is refreshed first, so the delay counts from now. For example, a delay of 60000
         * fires one minute from now.
         */
        public BaseTimerItemConfig setDelay(long delay) {
            updateSetupTime();

            this.invokeUtc = setupUtc + delay;
            this.invokeType = 1; //1:interval
            return this;
        }

        /**
         * The hour, minute and second are read as GMT, not local time.
         */
        public BaseTimerItemConfig setInvokeTime(int hour, int minutes, int secs) {
            return setGmtInvokeTime(hour, minutes, secs);
        }

        public BaseTimerItemConfig setLocalInvokeTime(int hour, int minutes, int secs) {
            // Builds today's local wall time and converts it to GMT fields. With a GMT+8 zone,
            // local 07:30:00 becomes 23:30:00 GMT, which setGmtInvokeTime then places on today's
            // or the next GMT date.
            Calendar localCal = Calendar.getInstance(getTimeZone());
            localCal.set(Calendar.HOUR_OF_DAY, hour);
            localCal.set(Calendar.MINUTE, minutes);
            localCal.set(Calendar.SECOND, secs);

            Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            utcCal.setTimeInMillis(localCal.getTimeInMillis());

            return setGmtInvokeTime(utcCal.get(Calendar.HOUR_OF_DAY), utcCal.get(Calendar.MINUTE), utcCal.get(Calendar.SECOND));
        }

        /**
         * Zone used by setLocalInvokeTime; subclasses may override it.
         */
        protected TimeZone getTimeZone() {
            return TimeZone.getDefault();
        }

        @Override
        public String toString() {
            return "{" + describe() + "}";
        }
    }

    /**
     * Adds a destination user and a message to the common schedule fields.
     */
    public static class UserTimerItemConfig extends BaseTimerItemConfig {
        public UniId destUserId;
        public String message;

        public String describe() {
            return super.describe() + ", destUserId: " + destUserId + ", message:" + message;
        }
        @Override
        public void save(Map s) {
            super.save(s);
            ISRUtil.saveObject(destUserId, "destUserId", s);
            ISRUtil.saveObject(message, "message", s);
        }
        @Override
        public Object restore(Map s) {
            super.restore(s);
            destUserId = (UniId) ISRUtil.restoreObject(destUserId, "destUserId", s);
            message = (String) ISRUtil.restoreObject(message, "message", s);
            return this;
        }

        @Override
        public Object clone() { return copy(); }
        public UserTimerItemConfig copy() {
            UserTimerItemConfig c = (UserTimerItemConfig) super.clone();
            // Calls destUserId.copy(), so copying requires a non-null destUserId.
            c.destUserId = destUserId.copy();
            return c;
        }
    }

    /**
     * Timer variant that carries a raw trigger command for a device short id.
     */
    public static class DeviceAutoTimerItemConfig extends BaseTimerItemConfig {
        public int shortId;
        public byte[] trigCmd;
        public boolean enableNotifyLocally = false;
        public boolean enableNotifyRemotely = false;

        public String describe() {
            return super.describe() + ", shortId:" + shortId + ", trigCmd:" + Arrays.toString(trigCmd) +
                    ", enableNotifyLocally" + enableNotifyLocally +
                    ", enableNotifyRemotely" + enableNotifyRemotely;
        }
        @Override
        public void save(Map s) {
            super.save(s);
            ISRUtil.saveInteger(shortId, "shortId", s);
            ISRUtil.saveObject(trigCmd, "trigCmd", s);
            ISRUtil.saveBoolean(enableNotifyLocally, "enableNotifyLocally", s);
            ISRUtil.saveBoolean(enableNotifyRemotely, "enableNotifyRemotely", s);
        }
        @Override
        public Object restore(Map s) {
            super.restore(s);
            shortId = ISRUtil.restoreInteger(shortId, "shortId", s);
            trigCmd = (byte[]) ISRUtil.restoreObject(trigCmd, "trigCmd", s);
            enableNotifyLocally = ISRUtil.restoreBoolean(enableNotifyLocally, "enableNotifyLocally", s);
            enableNotifyRemotely = ISRUtil.restoreBoolean(enableNotifyRemotely, "enableNotifyRemotely", s);

            return this;
        }

        @Override
        public Object clone() { return copy(); }
        public DeviceAutoTimerItemConfig copy() {
            DeviceAutoTimerItemConfig c = (DeviceAutoTimerItemConfig) super.clone();
            // Gives the copy its own trigCmd array.
            c.trigCmd = CloneUtil.cloneBytes(trigCmd);
            return c;
        }
    }

    /**
     * One timer slot on a device. position is its index in TimerConfig.timers and the bit set in
     * the record tag. positionId travels as the command code. The action is re-encoded into
     * trigCmd each time toCommand runs.
     */
    public static class DeviceInvokedTimerItemConfig extends BaseTimerItemConfig {
        public int shortId;
        public int position = 0;
        /**
         * Every instance draws a fresh id at construction; restore overwrites it with the saved
         * one.
         */
        public int positionId = generateId();
        public int trigType = 0;
        public byte[] trigCmd;
        public boolean reqEnable = false;

        /**
         * The default action is preset 0, which switches the device on.
         */
        public DeviceTimerInvokedAction action = new DeviceTimerInvokedAction.BuiltinActions(0);

        @Deprecated
        public DeviceInvokedTimerItemConfig() {}
        public DeviceInvokedTimerItemConfig(int position) {
            this.position = position;
            isEnabled = false;
            reqEnable = false;
        }

        /**
         * Encodes the act as a packet for the slave, wraps it in a protocol header with type 6 and
         * the slave's protocol version, and stores the frame in trigCmd. A null act or slave
         * leaves trigCmd and trigType as they were.
         */
        private DeviceInvokedTimerItemConfig applyAction(StandardSlave.BaseAct act, StandardSlave slave) {
            if (act != null && slave != null) {
                trigType = 0;
                trigCmd = slave.encodeFrame(BaseDevice.createProtocolHeader(StandardSlave.toPacket(slave, act),
                    6, slave.getProtocolVersion()), false);
            }
            return this;
        }

        /**
         * Keeps drawing until the value lies in 0x100..0xEFFF, which is 61184 values out of 2^32,
         * so about 70,000 draws on average. These ids can never be 0 or have 0xFFFF in their low
         * 16 bits, the two cases modifyTimer replaces.
         */
        protected static int generateId() {
            Random rd = new Random();
            int ret = rd.nextInt();
            while(ret <= 0xff || ret > 0xefff) {
                ret = rd.nextInt();
            }
            return ret;
        }

        /**
         * Builds the slot record sent to the device. It reads dev.getSlaveType() without a check,
         * so dev must be non-null.
         */
        public CommandPacket.DataPacket.DataInfo toCommand(boolean updateTime, StandardSlave dev) {
            CommandPacket.DataPacket.DataInfo cmd = new CommandPacket.DataPacket.DataInfo();
            cmd.kind = isEnabled ? (byte) 1 : (byte) 0;

            if (updateTime) {
                updateSetupTime();
            }

            // Both times are sent as epoch seconds in an int, so milliseconds are dropped.
            cmd.intA = (int) (setupUtc / 1000);
            cmd.intB = (int) (invokeUtc / 1000);

            // The weekday is taken from the truncated setup seconds and sent plus 1, so a helper
            // weekday of 0 is sent as 1.
            DayOfWeekHelper dh = new DayOfWeekHelper(cmd.intA * 1000l);
            cmd.byteA = (byte) (dh.getDayOfWeek() + 1);
            cmd.byteB = repeatWeekdays;

            // Re-encoding here keeps trigCmd in step with the current action before it becomes the
            // payload.
            if (action != null) {
                StandardSlave.BaseAct act = action.toAction();
                applyAction(act, dev);
            }

            cmd.body = new CommandPacket.DataPacket.DataPayload(trigCmd);
            cmd.body.setLength(dev.getSlaveType());

            cmd.code = positionId;

            return cmd;
        }

        public String describe() {
            return super.describe() + ", shortId:" + shortId + ", position:" + position + ", positionId:" + positionId +
                    ", trigType:" + trigType + ", trigCmd:" + trigCmd + ", reqEnable:" + reqEnable;
        }
        @Override
        public void save(Map s) {
            super.save(s);
            ISRUtil.saveInteger(shortId, "shortId", s);
            ISRUtil.saveInteger(position, "position", s);
            ISRUtil.saveInteger(positionId, "positionId", s);
            ISRUtil.saveInteger(trigType, "trigType", s);
            ISRUtil.saveObject(trigCmd, "trigCmd", s);
            ISRUtil.saveBoolean(reqEnable, "reqEnable", s);
            // The action type is stored beside the action's own map so restore can pick the
            // subclass before reading its fields. This requires a non-null action.
            ISRUtil.saveInteger(action.type, "actDescType", s);
            ISRUtil.saveSaveRestore(action, "actDesc", s);
        }
        @Override
        public Object restore(Map s) {
            super.restore(s);
            shortId = ISRUtil.restoreInteger(shortId, "shortId", s);
            position = ISRUtil.restoreInteger(position, "position", s);
            positionId = ISRUtil.restoreInteger(positionId, "positionId", s);
            trigType = ISRUtil.restoreInteger(trigType, "trigType", s);
            trigCmd = (byte[]) ISRUtil.restoreObject(trigCmd, "trigCmd", s);
            reqEnable = ISRUtil.restoreBoolean(reqEnable, "reqEnable", s);
            // If no type is stored, the default 4 rebuilds a preset action. A type outside 0..5
            // matches no case, so action keeps its current value.
            int actType = ISRUtil.restoreInteger(4, "actDescType", s);
            switch (actType) {
                case 0:
                    action = new DeviceTimerInvokedAction.OnOff();
                    action = (DeviceTimerInvokedAction)ISRUtil.restoreSaveRestore(action, "actDesc", s);
                    break;
                case 1:
                    action = new DeviceTimerInvokedAction.RGBCW();
                    action = (DeviceTimerInvokedAction) ISRUtil.restoreSaveRestore(action, "actDesc", s);
                    break;
                case 2:
                    action = new DeviceTimerInvokedAction.Value();
                    action = (DeviceTimerInvokedAction) ISRUtil.restoreSaveRestore(action, "actDesc", s);
                    break;
                case 3:
                    action = new DeviceTimerInvokedAction.Delta();
                    action = (DeviceTimerInvokedAction) ISRUtil.restoreSaveRestore(action, "actDesc", s);
                    break;
                case 4:
                    action = new DeviceTimerInvokedAction.BuiltinActions(0);
                    action = (DeviceTimerInvokedAction) ISRUtil.restoreSaveRestore(action, "actDesc", s);
                    break;
                case 5:
                    action = new DeviceTimerInvokedAction.DayNight();
                    action = (DeviceTimerInvokedAction) ISRUtil.restoreSaveRestore(action, "actDesc", s);
                    break;
            }
            return this;
        }

        @Override
        public Object clone() { return copy(); }
        public DeviceInvokedTimerItemConfig copy() {
            DeviceInvokedTimerItemConfig c = (DeviceInvokedTimerItemConfig) super.clone();
            // Gives the copy its own trigCmd array.
            c.trigCmd = CloneUtil.cloneBytes(trigCmd);
            return c;
        }
    }

    /**
     * Base for queued device tasks; it records the target device and its id.
     */
    public abstract class DeviceTask extends TransTask {
        UniId devId;
        BaseDevice device;
    }

    /**
     * Sends one slot change to a device, or only stores it locally when no device message is
     * needed.
     */
    class ModifyTask extends DeviceTask {
        final TimerManager manager = TimerManager.this;
        DeviceInvokedTimerItemConfig newConfig = null;
        OperationCallback callback = null;

        ModifyTask(BaseDevice dev, DeviceInvokedTimerItemConfig slotConfig, OperationCallback callback) {
            this.device = dev;
            this.devId = device.getId();
            newConfig = slotConfig;
            this.callback = callback;
        }

        @Override
        public void execute() {
            // A null config cannot be sent, so it goes to the error branch at the end.
            if (newConfig != null) {
                final TimerConfig config = (TimerConfig) configs.get(devId);
                // Without a stored TimerConfig for the device there is no slot to compare against,
                // so the task finishes and reports an error.
                if (config == null) {
                    Log.e(TAG, "Cannot set modify one-timer when TimerConfig is null!");
                    if(callback != null)
                        callback.onError("Internal error: timer not exist when modify...");
                    finish(true);
                    return;
                }

                // newConfig.position must be a valid index into the slot list, which has seven
                // entries for configs created here.
                DeviceInvokedTimerItemConfig oldConfig = (DeviceInvokedTimerItemConfig) config.timers.get(newConfig.position);
                //Save local when a disabled request is reported
                if(!oldConfig.isEnabled && !newConfig.isEnabled){
                    Log.d(TAG, "A disabled timer's modification just to save local...");
                    synchronized (configs) {
                        // Stores the caller's object itself in the slot, not a copy.
                        config.timers.set(newConfig.position, newConfig);//Replace
                        finish(true);
                        if(callback != null)
                            callback.onSuccess();
                    }
                    return;
                }


                DeviceInvokedTimerItemConfig timer = newConfig;


                // Nesting is CommandPacket code 1, holding DataPacket code 1, holding a DataRecord
                // whose tag marks the slot and whose info carries the schedule.
                CommandPacket rawData = new CommandPacket();
                rawData.code = 1;

                CommandPacket.DataPacket dp = new CommandPacket.DataPacket();
                rawData.content = dp;
                dp.code = 1;

                CommandPacket.DataPacket.DataRecord dr = new CommandPacket.DataPacket.DataRecord();
                dp.inner = dr;
                // Sets the tag bit numbered by the slot's position, so only that slot is
                // addressed.
                dr.tag = ByteUtil.setBit(dr.tag, timer.position);
                // Passes false so setupUtc keeps the value set by the schedule setters. The device
                // must be a StandardSlave for this cast to succeed.
                dr.info = timer.toCommand(false, (StandardSlave)device);

                Log.d(TAG, "Start to send set one timer command: " + (int) dr.info.kind);
                // On success the task is not finished here; the TimerSetCallback built with this
                // task and the config is left to handle the result. If the session cannot start,
                // the task finishes with false and the caller gets an error.
                if(device.asyncSession(
                        rawData, 6, new TimerSetCallback(this, config)))
                {
                }else {
                    finish(false);
                    if(callback != null)
                        callback.onError("Set timer one's AsyncSess failed...");
                }
            }else {
                finish(true);
                if(callback != null)
                    callback.onError("Cannot modify timer, please input a valid timer config: " + newConfig);
            }
        }

    }


    /**
     * App层的 per-device 定时器本地配置。
     */
    public static class TimerConfig extends CloneUtil.CloneableConfig implements ISaveRestore {
        /**
         * Local slot table for one device; timers holds supportedCount slots indexed by position.
         */
        public UniId devId;
        public int supportedCount = 0;
        public List<DeviceInvokedTimerItemConfig> timers = new LinkedList(); // of DeviceInvokedTimerItemConfig

        @Deprecated
        public TimerConfig() { }
        /**
         * Creates one disabled slot per position, numbered 0..count-1, each with shortId 0.
         */
        public TimerConfig(UniId devId, int count) {
            this.devId = devId;
            this.supportedCount = count;
            for (int i = 0; i < count; i++) {
                final DeviceInvokedTimerItemConfig tc = new DeviceInvokedTimerItemConfig(i);
                tc.shortId = 0;
                timers.add(tc);
            }
        }

        /**
         * Makes a copy of this {@link TimerConfig} object.
         */
        public TimerConfig copy() {
            // Clones the slot list as well, so edits to the copy do not reach the stored table
            // through that list.
            TimerConfig c = (TimerConfig) super.clone();
            c.timers = CloneUtil.cloneList(timers);
            return c;
        }

        @Override
        public void save(Map s) {
            ISRUtil.saveObject(devId, "devId", s);
            ISRUtil.saveInteger(supportedCount, "supportedCount", s);
            ISRUtil.saveCollection(timers, "timers", s);
        }

        /**
         * Prefers the first slot with no invoke time, then the first disabled one, then the first
         * enabled expired one, and returns null if none qualifies. Disabled slots are caught
         * before the expiry test, so expired only collects enabled slots. For example, given
         * [enabled future, disabled, enabled past one-shot], it returns the disabled slot.
         */
        public DeviceInvokedTimerItemConfig getFreeTimer() {
            DeviceInvokedTimerItemConfig ret = null;
            if (timers != null) {
                DeviceInvokedTimerItemConfig expired = null, disabled = null;
                for (Iterator iter = timers.iterator(); iter.hasNext();) {
                    DeviceInvokedTimerItemConfig tc = (DeviceInvokedTimerItemConfig) iter.next();
                    if (!tc.hasInvokeTime()){
                        ret = tc;
                        break;
                    } else if (!tc.isEnabled && disabled == null) {
                        disabled = tc;
                    } else if (tc.isExpired() && expired == null) {
                        expired = tc;
                    }
                }
                if (ret != null) return ret;
                if (disabled != null) return disabled;
                return expired;
            }
            return ret;
        }
        @Override
        public Object restore(Map s) {
            devId = (UniId) ISRUtil.restoreObject(devId, "devId", s);
            supportedCount = ISRUtil.restoreInteger(supportedCount, "supportedCount", s);
            // The current list is emptied first, and the list that restoreCollection returns
            // becomes the new one.
            timers.clear();
            timers = (List) ISRUtil.restoreCollection(timers, "timers", s);
            return this;
        }

        public String describe() {
            return "devId:" + devId + ", supportedCount:" + supportedCount + ", timers:" + timers;
        }

        @Override
        public Object clone() { return copy(); }
        @Override
        public String toString() { return "{" + describe() + "}"; }
    }


    /**
     * Per-device TimerConfig keyed by UniId. getTimerConfig, removeConfig and the local-save
     * branch of ModifyTask lock on this map.
     */
    Map configs = new HashMap(); // of (UniId devId, TimerConfig config)
    /**
     * Queue that receives the ModifyTask built by modifyTimer.
     */
    TransQueue taskExecutor = new TransQueue();

    /**
     * Saves the timer configs into <code>map</code>.
     */
    @Override
    public void save(Map map) {
        // All device tables are stored under the key "timers".
        ISRUtil.saveMap(configs, "timers", map);
    }

    /**
     * Restores the timer configs from <code>map</code>.
     */
    @Override
    public Object restore(Map map) {
        // Reads the device tables back into the existing map from the key "timers".
        ISRUtil.restoreMap(configs, "timers", map);
        return this;
    }

    /**
     * Returns a copy, so a caller's edits only reach the stored table through modifyTimer. The
     * first request for a device creates and stores a default table, but only if the device is
     * known; otherwise it returns null. A null devId skips the map lookup and goes straight to the
     * device lookup.
     */
    public TimerConfig getTimerConfig(UniId devId) {
        synchronized (configs) {
            TimerConfig tc = null;
            if (devId != null) {
                tc = (TimerConfig) configs.get(devId);
            }

            if (tc == null) {
                BaseDevice dev = CoreData.getInstance().idManager.getDevice(devId);
                if (dev != null) {
                    // Every table created here has seven slots.
                    int supported = 7;
                    tc = new TimerConfig(devId, supported);
                    configs.put(devId, tc);
                }

                // Runs whenever the lookup missed, even when no table was created.
                persistCoreData(devId);
            }

            return (tc != null ? tc.copy() : null);
        }
    }

    /**
     * Ignores devId and calls releaseStorage on the shared CoreData.
     */
    public void persistCoreData(UniId devId) {
        CoreData.getInstance().releaseStorage();
    }

    /**
     * newConfig must be non-null, since its fields are read before anything else. An enabled
     * config whose positionId is 0 or ends in 0xFFFF gets a freshly generated id before it is
     * queued.
     */
    public void modifyTimer(UniId deviceId, DeviceInvokedTimerItemConfig newConfig, OperationCallback callback) {
        if(newConfig.isEnabled && (newConfig.positionId == 0 || (newConfig.positionId & 0xFFFF) == 0xFFFF))
            newConfig.positionId = DeviceInvokedTimerItemConfig.generateId(); //If 0 then retrieving by ourself

        // An unknown device is reported at once and no task is queued.
        BaseDevice dev = CoreData.getInstance().idManager.getDevice(deviceId);
        if (dev == null) {
            Log.w(TAG, "Failed to get Timer because device not exist: " + deviceId);
            if(callback != null)
                callback.onError("Device not found!");
            return;
        }

        ModifyTask task = new ModifyTask(dev, newConfig, callback);
        taskExecutor.enqueue(task);
    }

    /**
     * Marks the caller's config as disabled and sends it through the normal modify path, with a
     * TimerDeleteListener wrapping the callback. Because it is now disabled, no new positionId is
     * drawn. If the stored slot is also disabled, the change is only saved locally.
     */
    public void deleteTimer(UniId deviceId, DeviceInvokedTimerItemConfig config, OperationCallback callback) {
        if (config != null) {
            config.isEnabled = false;
            modifyTimer(deviceId, config, new TimerDeleteListener(this, config, callback));
        } else {
            if (callback != null) {
                callback.onError(
                        "Cannot delete timer, please input a valid timer config: " + config);
            }
        }
    }

    /**
     * Returns true only if a table existed for the device and was removed.
     */
    public boolean removeConfig(UniId devId) {
        synchronized (configs) {
            return (configs.remove(devId) != null);
        }
    }

}
