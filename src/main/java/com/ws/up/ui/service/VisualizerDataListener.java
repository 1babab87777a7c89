/*
 * Turns visualizer waveform captures into spectrum bars for the service's spectrumListener; FFT
 * captures are ignored. A waveform frame is processed only when the RateGate lets it through and
 * the first device group has items. processWaveform fills a reused coordinate buffer and a fresh
 * bar array and hands both to spectrumListener, which by default is SpectrumDispatcher.
 */
package com.ws.up.ui.service;

import android.media.audiofx.Visualizer;

import com.ws.up.frame.CoreData;
import com.ws.utils.Util;

class VisualizerDataListener
        implements android.media.audiofx.Visualizer.OnDataCaptureListener
{
    final MusicPlayService service;
    Util.RateGate limiter;

    @Override
    public void onFftDataCapture(Visualizer visualizer,
                                 byte abyte0[],
                                 int i)
    {
    }

    @Override
    public void onWaveFormDataCapture(Visualizer visualizer,
                                      byte abyte0[],
                                      int i)
    {
        if (limiter.tryPass() && CoreData.getFirstGroup().getItemCount() > 0)
            processWaveform(abyte0);
    }

    VisualizerDataListener(MusicPlayService musicplayservice)
    {
        service = musicplayservice;
        limiter = new Util.RateGate(120L);
        points = null;
    }

    public void processWaveform(byte data[])
    {
        //为了效率，按步长间隔采样
        int step = data.length > 256 ? data.length / 256 : 1;
        // The line buffer is kept between calls and reallocated only when a longer capture
        // arrives.
        if (null == points || points.length < data.length * 4)
            points = new float[data.length * 4];
        // One bar per 10 bytes: bar i is 10*log10(a*a+b*b) from bytes 10i and 10i+1, read as
        // unsigned 8-bit samples around 128, so 131 and 132 give 13. Bars skipped by step stay 0.
        // Two silent bytes (128) give a bar of 0.
        int peak[] = new int[data.length / 10];
        for (int i = 0; i < peak.length; i += step)
        {
            // Each bar is a vertical line at x = 40i, running from y = 10 to y = 20 - 2*peak; a
            // peak of 13 ends at -6.
            points[i * 4] = i * 4 * 10;
            points[i * 4 + 2] = i * 4 * 10;

            //计算绝对偏移值的DB值
            peak[i] = (int) Math.max(0D,
                    10D *
                    Math.log10(
                            ((data[10 * i] & 0xFF) - 128) * ((data[10 * i] & 0xFF) - 128)
                            + ((data[10 * i + 1] & 0xFF) - 128) * ((data[10 * i + 1] & 0xFF) - 128)));
            points[i * 4 + 1] = 10;
            points[i * 4 + 3] = 10 - (-10 + peak[i] * 2);
        }

        // spectrumListener is a plain package-visible field, so it is checked before each use.
        if (null != service.spectrumListener)
            service.spectrumListener.onSpectrum(points, peak);
    }

    private float points[];
}
