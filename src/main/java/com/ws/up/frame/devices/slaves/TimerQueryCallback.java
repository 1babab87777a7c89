/*
 * Receive callback for a timer query issued by an AddTimerTask. When a reply buffer arrived, it
 * decodes it from offset 0 into the shared TimerResponse. It notifies that object in every case,
 * so its waiter resumes.
 */
package com.ws.up.frame.devices.slaves;

import com.ws.up.base.codec.BasePacket;
import com.ws.up.base.codec.BufferProcessor;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.utils.Logger;

class TimerQueryCallback extends BaseDevice.RecvCallback {
    final TimerController.TimerResponse request;
    final TimerController.AddTimerTask owner;

    TimerQueryCallback(TimerController.AddTimerTask owner, TimerController.TimerResponse request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public void onRecv(BasePacket.FramedPacket request, BufferProcessor buffer, int errCode) {
        synchronized(this.request){
            Logger.log("timer_ret", "" + buffer);
            if(buffer != null){
                this.request.decode(buffer.getBuffer(), 0);
                this.request.notify();
            } else{
                this.request.notify();
            }
        }
    }
}
