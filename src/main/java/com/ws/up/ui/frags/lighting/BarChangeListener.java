/*
 * Records a lighting seek bar's position into LightingFragment.barValues once the user lifts their
 * finger; changes during a drag or from setProgress are not stored.
 */
package com.ws.up.ui.frags.lighting;

import android.widget.SeekBar;

class BarChangeListener implements SeekBar.OnSeekBarChangeListener {

    BarChangeListener(LightingFragment _fragment) {
        fragment = _fragment;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The bar is matched by view id against barIds, and the stored value is progress over max,
        // so 50 of 100 gives 0.5.
        for (int idx = 0; idx < LightingFragment.barIds.length; idx++) {
            if (LightingFragment.barIds[idx] == seekBar.getId()) {
                LightingFragment.barValues[idx] =
                        (double)seekBar.getProgress() / seekBar.getMax();
            }
        }
    }

    final LightingFragment fragment;
}
