/*
 * Dispatcher callback that casts each callee to IdManager.DeviceListener and passes it the stored
 * device through onDeviceRemoved. A callee of any other type throws ClassCastException.
 */
package com.ws.up.frame.devices;

import com.ws.utils.CallbackDispatcher;

class BindDeviceAction implements CallbackDispatcher.Callback {

    final IdManager manager; final BaseDevice device;

    BindDeviceAction(IdManager idManager, BaseDevice baseDevice) {
        this.manager = idManager;
        this.device = baseDevice;
    }

    @Override
    public void dispatch(Object callee) {
        bindDevice((IdManager.DeviceListener) callee);
    }

    public void bindDevice(IdManager.DeviceListener l) {
        l.onDeviceRemoved(device);
    }

}
