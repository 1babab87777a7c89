/*
 * Receive callback for a request made by a DeleteTimerTask. Under the TimerResponse monitor it
 * decodes the reply buffer from offset 0 when one is present, then notifies, so the waiting thread
 * is woken even when no buffer came back.
 */
package com.ws.up.frame.devices.slaves;

import com.ws.up.base.codec.BasePacket;
import com.ws.up.base.codec.BufferProcessor;
import com.ws.up.frame.devices.BaseDevice;

class TimerResultCallback extends BaseDevice.RecvCallback {
    final TimerController.DeleteTimerTask owner;
    final TimerController.TimerResponse request;

    TimerResultCallback(TimerController.DeleteTimerTask owner, TimerController.TimerResponse request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public void onRecv(BasePacket.FramedPacket request, BufferProcessor buffer, int errCode){

        synchronized(this.request){
            if (buffer != null)
                this.request.decode(buffer.getBuffer(), 0);
            this.request.notify();
        }
    }
}
