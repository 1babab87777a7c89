package com.ws.up.ui.service;

import com.ws.utils.Util;

/**
 * Maps a sound level to a colour for music-to-light. The level scale depends on the caller
 * (SpectrumDispatcher: mean bar dB, about 0..45; the record path: log10 of the mean FFT magnitude,
 * about 0..5), so it is normalised against the loudest level seen, which decays slowly. Quiet is
 * dim blue, loud is bright red. Silence (NaN, -Infinity or a level at or below 0) maps to the
 * quiet end.
 */
public class LevelColorMapper
{
    private double max = 0;

    public Util.UIColor levelToColor(double level)
    {
        // The peak decays by 1% per call, so the scale follows the music down again.
        max *= 0.99;
        double t = 0;
        if (level > 0 && !Double.isInfinite(level))
        {
            max = Math.max(max, level);
            t = level / max;
        }
        // Hue runs from 2/3 (blue) at silence to 0 (red) at the peak.
        return new Util.UIColor((1 - t) * 2 / 3, 1.0, 0.1 + 0.9 * t);
    }
}
