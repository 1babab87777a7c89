/*
 * Receive callback for ControllerImpl.getCode. It stores the low 16 bits of the reply's first
 * value in the shared AtomicInteger, then wakes the thread waiting on that same object.
 */
package com.ws.sdk.impl;

import android.util.Log;

import com.ws.up.base.codec.BasePacket;
import com.ws.up.base.codec.BufferProcessor;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.utils.Logger;

import java.util.concurrent.atomic.AtomicInteger;

class CodecCallback extends BaseDevice.RecvCallback {
    final ControllerImpl owner;

    final AtomicInteger result;

    CodecCallback(ControllerImpl o, AtomicInteger ai){
        this.owner = o;
        this.result = ai;
    }
    @Override
    public void onRecv(BasePacket.FramedPacket pckt, BufferProcessor bp, int latency) {
        // The monitor of result must be held to call notify. The waiting thread gives it up inside
        // wait, so this block runs only after that thread is waiting.
        synchronized(result) {
            Log.d(ControllerImpl.tag, "Get a codec: " + bp);

            if (bp != null) {

                Logger.dump(ControllerImpl.tag, bp.getBuffer());

                // keep the low 16 bits of the first value as the result
                int i = bp.readInt(0) & 0xFFFF;

                result.set(i);
            }

            // Notify runs even when bp is null. The waiter then wakes early with the value
            // unchanged, which is -1 as getCode creates it.
            result.notify();
        }
    }
}
