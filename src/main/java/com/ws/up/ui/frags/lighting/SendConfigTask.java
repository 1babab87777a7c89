package com.ws.up.ui.frags.lighting;

import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.slaves.X_LightSpeaker;
import com.ws.utils.Util;

class SendConfigTask implements Runnable {

    final LightingFragment fragment;

    SendConfigTask(LightingFragment _fragment) {
        fragment = _fragment;
    }

    @Override
    public void run() {
        X_LightSpeaker.SpeakerAct act = new X_LightSpeaker.SpeakerAct();

        // Data
        act.data.preset = 0;
        act.data.advanced = (fragment.customMode ? (byte)1 : 0);
        double valSum = 0;
        act.data.bgColor = new Util.UIColor(valSum, valSum, valSum);

        // More config
        act.data.rate = (byte)(LightingFragment.barValues[3] * 255);
        act.data.sensitivity = (byte)(LightingFragment.barValues[4] * 255);
        act.data.gradual = (byte)(LightingFragment.barValues[5] * 255);

        // Color levels
        act.data.red = (byte)(LightingFragment.barValues[0] * 255);
        act.data.green = (byte)(LightingFragment.barValues[1] * 255);
        act.data.blue = (byte)(LightingFragment.barValues[2] * 255);

        // Send with callback
        CoreData.getFirstGroup().send(act, new SendConfigCallback(this));
    }
}
