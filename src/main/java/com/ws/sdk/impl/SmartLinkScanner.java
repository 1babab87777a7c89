/*
 * Shared state for smart-link provisioning: the native link object, the SSID and password to send,
 * and a running flag. The start and stop tasks read and change this state.
 */
package com.ws.sdk.impl;

import com.mediatek.elian.ElianNative;
import com.ws.sdk.api.DeviceToken;

import java.util.concurrent.atomic.AtomicBoolean;

public class SmartLinkScanner implements DeviceToken {

    ElianNative smartLink = new ElianNative();

    AtomicBoolean running = new AtomicBoolean(false);

    String ssid = "";
    String password = "";

    private Runnable startTask = new SmartLinkStartTask(this);

    Runnable stopTask = new SmartLinkStopTask(this);
}
