/*
 * Data holder for one device timer, either a countdown or a clock alarm according to timerType,
 * with public fields that callers fill and read directly. toString gives a log-friendly summary,
 * and copy, which clone also uses, duplicates a timer with its own deviceId.
 */
package com.ws.sdk.api;

import android.util.Log;

import com.ws.up.frame.UniId;

import java.util.Date;
import java.util.TimeZone;

public class DeviceTimer implements Cloneable
{
    public UniId deviceId;      // 定时器设备ID
    public int timerTask;       // 定时器任务
    public int timerId = -1;    // 定时器ID
    private TimeZone timeZone = TimeZone.getTimeZone("GMT");
    public long timeMillis;     // 定时器时间戳(毫秒)
    public int countDown;       // 倒计时
    public int clockHour;       // 时
    public int clockMinute;     // 分
    public TimerType timerType = TimerType.INVALID; // 定时器类型

    public byte repeat;         // 重复日期
    public String timerStr;
    public boolean enabled;     // 启用标志
    public int state = 0;       // 状态
    public String taskName;     // 定时器名称

    @Override
    public String toString() {
        return  "{ devId:" + deviceId +
                    ", timerTask:" + Integer.toHexString(timerTask) +
                    ", timerType:" + timerType +
                    ", isEnable:" + enabled +
                    ", repeat:" + Integer.toHexString((repeat & 0xFF)) +
                    ", taskName:" + taskName +
                    ", timerStr:" + timerStr +
                    ", countDown:" + countDown +
                    ", clock:" + clockHour + "/" + clockMinute +
                    ", invoke: " + new Date(timeMillis).toString() +
                "}";
    }

    public DeviceTimer copy() {
        DeviceTimer obj = null;
        try {
            // super.clone copies every field shallowly, so strings, primitives and the timeZone
            // reference are shared with the original.
            obj = (DeviceTimer) super.clone();
            // Only deviceId gets its own copy, which means deviceId must be non-null before
            // copying.
            obj.deviceId = deviceId.copy();
            obj.timerType = timerType;
            return (DeviceTimer) obj;
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so Object.clone does not throw here in practice.
            Log.e("EasyCloneable", "Clone a object failed(Not supported): " + getClass().getName());
        }
        return null;
    }

    @Override
    public Object clone() {
        return copy();
    }
}
