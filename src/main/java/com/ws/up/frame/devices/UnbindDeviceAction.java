/*
 * Dispatcher callback that casts each callee to IdManager.DeviceListener and reports the stored
 * device to it through onDeviceAdded. A callee of any other type throws ClassCastException.
 */
package com.ws.up.frame.devices;

import com.ws.utils.CallbackDispatcher;

class UnbindDeviceAction implements CallbackDispatcher.Callback {

    final IdManager manager;
    final BaseDevice device;

    UnbindDeviceAction(IdManager idManager, BaseDevice baseDevice) {
        this.manager = idManager;
        this.device = baseDevice;
    }

    @Override
    public void dispatch(Object callee) {
        unbindDevice((IdManager.DeviceListener) callee);
    }

    public void unbindDevice(IdManager.DeviceListener l) {
        l.onDeviceAdded(device);
    }

}
