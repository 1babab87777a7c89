/*
 * Runs once a registered view has been laid out. It re-applies the stored value tied to that view,
 * refreshes the center dot, and unregisters itself so this happens only once per view.
 */
package com.ws.up.ui.view;

import android.util.Log;
import android.view.View;

import com.ws.up.R;
import com.ws.utils.Util;

class PickerLayoutChangeListener implements View.OnLayoutChangeListener {

    final SimpleColorPicker picker;

    PickerLayoutChangeListener(SimpleColorPicker picker) {
        this.picker = picker;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        Log.d(SimpleColorPicker.TAG, "Layout changed...");
        // seeker_lay re-applies linePercent, brt_lay re-applies angel, and select_circle
        // re-applies radio; other ids only refresh the dot.
        if (view.getId() == R.id.seeker_lay) {
            picker.setLinePercent(picker.linePercent);
        } else if (view.getId() == R.id.brt_lay) {
            picker.setAngel(picker.angel);
        } else if (view.getId() == R.id.select_circle) {
            picker.setRadio(picker.radio);
        }
        // This dot color uses saturation 1.0, not the stored radio.
        picker.centerColorDot.setBackgroundColor(new Util.UIColor(picker.angel / 360, 1.0,
                                                                  picker.linePercent).d());
        view.removeOnLayoutChangeListener(this);
    }
}
