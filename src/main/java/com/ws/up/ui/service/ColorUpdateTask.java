/*
 * A Runnable that SpectrumDispatcher posts for each spectrum frame. It reports the averaged level
 * to the service's play listener, logs the level and colour pair, and sends the colour to the
 * first device group asynchronously.
 */
package com.ws.up.ui.service;

import android.util.Log;

import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.slaves.StandardSlave;
import com.ws.utils.Util;

class ColorUpdateTask
        implements Runnable
{
    final SpectrumDispatcher owner;
    final double level;
    final Util.UIColor color;

    ColorUpdateTask(SpectrumDispatcher musicplayservice_spectrumdispatcher,
                    double db,
                    Util.UIColor c)
    {
        owner = musicplayservice_spectrumdispatcher;
        level = db;
        color = c;
    }

    @Override
    public void run()
    {
        // The listener can be replaced through setPlayListener, so it is checked before each use.
        if (null != owner.service.listener)
            owner.service.listener.onLevel(level);
        Log.i(MusicPlayService.TAG, "DB -> RGB: " + level + " -> " + color);
        CoreData.getFirstGroup().sendAsync(new StandardSlave.RGBCWContext(color, 0.0D, 0.0D), null);
    }
}
