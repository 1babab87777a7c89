package com.ws.up.ui.view;

/**
 * A no-op callback used in the constructor to avoid null checks
 * later in the code.
 */
final class NoOpTimeChangedListener implements TimePicker.TimeChangedListener {

    /**
     * Empty, so TimePicker can always notify without a null check.
     */
    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute, int seconds) {
    }

}
