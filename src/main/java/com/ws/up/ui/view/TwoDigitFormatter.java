/*
 * Pads each picker value to at least two digits, so 7 shows as "07".
 */
package com.ws.up.ui.view;

import android.widget.NumberPicker;

/**
 * Two digit formatter.
 */
final class TwoDigitFormatter implements NumberPicker.Formatter {

    @Override public String format(int i) { return String.format("%02d", i); }

}
