/*
 * Receives the bar values from VisualizerDataListener, averages them into one level and maps that
 * level to a colour. It posts a ColorUpdateTask, so the listener call and the device send run on
 * TaskPool's queue. It also counts frames and logs the count roughly once per second.
 */
package com.ws.up.ui.service;

import android.util.Log;

import com.ws.utils.TaskPool;
import com.ws.utils.Util;

class SpectrumDispatcher
        implements MusicPlayService.SpectrumListener
{
    final MusicPlayService service;
    private LevelColorMapper colorMapper;
    private int dataCount;
    private long timeStart;

    SpectrumDispatcher(MusicPlayService musicplayservice)
    {
        service = musicplayservice;
        colorMapper = new LevelColorMapper();
        dataCount = 0;
        timeStart = 0L;
    }

    @Override
    public void onSpectrum(float data[],
                           int points[])
    {
        Log.i(MusicPlayService.TAG, "Music Recorder new data:" + points);
        double _tmp = 0.0D;
        for (int i = 0; i < points.length; ++i)
            _tmp += points[i];

        // The mean of the bars: {10, 20, 0} gives 10.0, and an empty array gives NaN.
        double db = _tmp / points.length;
        Util.UIColor color = colorMapper.levelToColor(db);
        TaskPool.getQueue().post(new ColorUpdateTask(this, db, color));
        ++dataCount;
        long _cur = System.currentTimeMillis();
        // timeStart starts at 0, so the first call logs at once and opens the first window.
        if (_cur - timeStart > 1000L)
        {
            Log.i("MUSIC", (new StringBuilder()).append("count:").append(dataCount).append(", time:").append(_cur - timeStart).toString());
            dataCount = 0;
            timeStart = _cur;
        }
    }
}
