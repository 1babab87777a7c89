package com.ws.up.frame.devices.slaves;

import android.util.Log;

import com.ws.up.base.comm.CommChannel;

/**
 * Clears reqUpdateName only on a zero code. When refreshAfter is set, disconnect is called on the
 * channel whatever the result.
 */
class LightRenameCallback extends StandardSlave.ActResult {
    final X_Light light;
    final boolean refreshAfter;
    final CommChannel comm;

    LightRenameCallback(X_Light light, boolean refreshAfter, CommChannel comm) {
        this.light = light;
        this.refreshAfter = refreshAfter;
        this.comm = comm;
    }

    @Override
    public void onResult(int errCode) {
        Log.i(X_Light.logTag, "Rename returns: "+errCode);
        if(errCode == 0 ){
            light.reqUpdateName = false;
        }
        if(refreshAfter){
            comm.disconnect();
        }
    }
}
