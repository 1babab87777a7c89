/*
 * Handles the reply to a timer-id query. It decodes the response into a shared TimerResponse and,
 * when the payload is a ShortArrayData, stores its ids in TimerController.syncedDays under the
 * device id. Every path ends by notifying the thread that waits on that TimerResponse. A null
 * payload only logs and leaves syncedDays unchanged for the device.
 */
package com.ws.up.frame.devices.slaves;

import com.ws.up.base.comm.CommChannel;
import com.ws.up.base.packet.Packet;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.utils.Logger;

import java.util.ArrayList;

class TimerIdListCallback extends CommChannel.ResultCallback {

    final TimerController controller;
    final TimerController.TimerResponse request;
    final BaseDevice device;

    TimerIdListCallback(TimerController controller, TimerController.TimerResponse request, BaseDevice device) {
        this.controller = controller;
        this.request = request;
        this.device = device;
    }

    @Override
    public void onRead(Packet response, int errCode) {


        // notify may only be called while holding this monitor. Decoding under the same lock means
        // a thread woken on the object sees the decoded fields.
        synchronized(this.request){
            Logger.log(TimerController.logTag, "msg len:"+response.length);
            // The whole packet buffer is decoded from offset 0 into the shared request object.
            this.request.decode(response.buffer, 0);

            Logger.log(TimerController.logTag, this.request.toString());

            if(this.request.payload == null){
                Logger.log(TimerController.logTag, "payload is null");
            } else if (this.request.payload instanceof TimerController.ShortArrayData){
                TimerController.ShortArrayData arrayData = (TimerController.ShortArrayData)this.request.payload;
                ArrayList<Short> idList = new ArrayList<>();
                for(short value : arrayData.values){
                    // %04X prints the short as four hex digits. Example: 0x0012 prints as 0012,
                    // and a negative short such as -1 prints as FFFF.
                    String hex = String.format("%04X", value);
                    Logger.log(TimerController.logTag, "found a timer with id:"+hex);
                    idList.add(value);
                }

                // Replaces any earlier list for this device, so ids from a previous sync are
                // dropped.
                TimerController.syncedDays.put(device.getId(), idList);

            } else{
                // A payload of any other type records an empty list, so the device counts as
                // synced with no timers.
                TimerController.syncedDays.put(device.getId(), new ArrayList<>());
                Logger.log(TimerController.logTag, "not even a IdList!!?");

            }

            // wake the thread waiting for this response
            this.request.notify();
        }
    }
}
