package com.ws.sdk.api;

public enum  TimerType
{
    COUNTDOWN, // Countdown timer 倒计时定时器
    ALARM, // Periodical alarm 周期定时器
    INVALID;
}
