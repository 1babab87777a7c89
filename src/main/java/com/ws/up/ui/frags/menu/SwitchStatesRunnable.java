/*
 * Carries seven switches so their stored states can be applied later from a posted task. run
 * passes them in the same order to SettingsFragment.applySwitchStates, which sets each to 1 or 3
 * from the current configuration. Instances come only from create, as the constructor is private.
 */
package com.ws.up.ui.frags.menu;

import com.ws.up.ui.view.SimpleSwitch;

final class SwitchStatesRunnable implements Runnable {
    private final SimpleSwitch s1;
    private final SimpleSwitch s2;
    private final SimpleSwitch s3;
    private final SimpleSwitch s4;
    private final SimpleSwitch s5;
    private final SimpleSwitch s6;
    private final SimpleSwitch s7;

    private SwitchStatesRunnable(SimpleSwitch s1, SimpleSwitch s2, SimpleSwitch s3, SimpleSwitch s4, SimpleSwitch s5, SimpleSwitch s6, SimpleSwitch s7) {
        this.s1 = s1;
        this.s2 = s2;
        this.s3 = s3;
        this.s4 = s4;
        this.s5 = s5;
        this.s6 = s6;
        this.s7 = s7;
    }

    public static Runnable create(SimpleSwitch s1, SimpleSwitch s2, SimpleSwitch s3, SimpleSwitch s4, SimpleSwitch s5, SimpleSwitch s6, SimpleSwitch s7) {
        return (new SwitchStatesRunnable(s1, s2, s3, s4, s5, s6, s7));
    }

    @Override
    public void run() {
        SettingsFragment.applySwitchStates(s1, s2, s3, s4, s5, s6, s7);
    }
}
