/*
 * Handles both mode buttons: customMode becomes true only for the advanced button, and then the
 * current settings are sent.
 */
package com.ws.up.ui.frags.lighting;

import android.view.View;

class ModeClickListener implements View.OnClickListener {

    ModeClickListener(LightingFragment _fragment) { fragment = _fragment; }

    @Override
    public void onClick(View view) {
        fragment.customMode = view.getId() == fragment.advancedButton.getId();
        fragment.sendConfig();
    }

    final LightingFragment fragment;
}
