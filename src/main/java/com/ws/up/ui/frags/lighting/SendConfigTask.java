/*
 * Runnable posted by LightingFragment.sendConfig that turns the shared barValues and customMode
 * into a SpeakerAct, sends it to the first device group and reports through SendConfigCallback.
 */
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
        act.data.mode = 0;
        act.data.repeat = (fragment.customMode ? (byte)1 : 0);
        double valSum = 0;
        act.data.brightness = (byte)(new Util.UIColor(valSum, valSum, valSum).getBrightness() * 255);

        // More config
        act.data.speed = (byte)(LightingFragment.barValues[3] * 255);
        act.data.cycleOn = (byte)(LightingFragment.barValues[4] * 255);
        act.data.cycleOff = (byte)(LightingFragment.barValues[5] * 255);

        // Color levels
        act.data.color = new Util.UIColor((int)(LightingFragment.barValues[0] * 255),
                (int)(LightingFragment.barValues[1] * 255),
                (int)(LightingFragment.barValues[2] * 255));

        // Send with callback
        CoreData.getFirstGroup().sendGroupCommand(act, new SendConfigCallback(this));
    }
}
