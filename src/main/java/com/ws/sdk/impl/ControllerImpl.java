/*
 * Wraps one slave device and answers getCode with a blocking query. It sends a level-action packet
 * through an asynchronous session, then waits up to three seconds for CodecCallback to fill a
 * shared AtomicInteger. When no reply arrives in time, the method returns the initial -1.
 */
package com.ws.sdk.impl;

import android.util.Log;

import com.ws.sdk.api.AccessStatus;
import com.ws.up.base.codec.BasePacket;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.devices.slaves.SlaveMarker;
import com.ws.up.frame.devices.slaves.StandardSlave;

import java.util.concurrent.atomic.AtomicInteger;

public class ControllerImpl implements AccessStatus {

    public ControllerImpl(SlaveMarker slave) {
        this.slave = slave;

        // The field is assigned before this check, but the exception means no instance with a null
        // slave is ever handed out.
        if(slave == null)
            throw new RuntimeException("Cannot init ControllerImpl with a null slave!");
    }

    static final String tag = ControllerImpl.class.getSimpleName();

    private SlaveMarker slave;

    @Override
    public int getCode() {
        BaseDevice dev = (BaseDevice) slave;

        if(dev == null) return -1;

        BasePacket.CommandPacket p = StandardSlave.toPacket(dev, new StandardSlave.LevelAct(true, 0));
        final AtomicInteger lock = new AtomicInteger(-1);

        // The lock is taken before the session starts. The callback needs the same monitor, so it
        // cannot notify before wait has begun, and a reply cannot be lost.
        synchronized (lock) {
            Log.d(tag, "session_started!");

            dev.asyncSession(p, 6, new CodecCallback(this, lock));

            try {
                // Wait is capped at 3000 ms. A timeout or interrupt just falls through and returns
                // whatever value is set at that moment.
                lock.wait(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return lock.get();
    }
}
