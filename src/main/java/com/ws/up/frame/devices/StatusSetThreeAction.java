/*
 * Dispatcher callback that casts each callee to IdStatMachine.StateListener and reports state 3
 * through onStateChanged. Any other callee type throws ClassCastException.
 */
package com.ws.up.frame.devices;

import com.ws.utils.CallbackDispatcher;

// action status set three
class StatusSetThreeAction implements CallbackDispatcher.Callback {

        final IdStatMachine machine;

        StatusSetThreeAction(IdStatMachine machine) {
            this.machine = machine;
        }

        @Override
        public void dispatch(Object callee) { applyStatusThree((IdStatMachine.StateListener) callee); }

        public void applyStatusThree(IdStatMachine.StateListener l) { l.onStateChanged(3); }

    }
