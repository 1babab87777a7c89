package com.ws.up.ui.breathe;

import com.ws.up.frame.devices.slaves.StandardSlave;

/**
 * Holds a slave holder so a posted task can later pass it to BreatheFragment.sendBreath.
 */
final class SlaveRunnable implements Runnable {
    private final StandardSlave.BaseAct slaveHolder;
    
    private SlaveRunnable(StandardSlave.BaseAct slaveHolder) {
        this.slaveHolder = slaveHolder;
    }
    
    public static Runnable create(StandardSlave.BaseAct slaveHolder) {
        return new SlaveRunnable(slaveHolder);
    }
    
    @Override
    public void run() {
        BreatheFragment.sendBreath(slaveHolder);
    }
}
