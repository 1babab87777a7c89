/*
 * Forwards every click to its CustomSwitch's handleClick; instances come only from create, because
 * the constructor is private.
 */
package com.ws.up.ui.view;

import android.view.View;

final class SwitchClickListener implements View.OnClickListener {

    private final CustomSwitch owner;

    private SwitchClickListener(CustomSwitch owner) {
        this.owner = owner;
    }

    public static View.OnClickListener create(CustomSwitch owner) {
        return new SwitchClickListener(owner);
    }

    @Override
    public void onClick(View view) {
        this.owner.handleClick(view);
    }
}
