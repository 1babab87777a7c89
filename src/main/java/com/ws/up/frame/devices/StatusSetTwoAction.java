/*
 * Dispatcher callback that casts each callee to IdStatMachine.StateListener and reports state 2
 * through onStateChanged. Any other callee type throws ClassCastException.
 */
package com.ws.up.frame.devices;

import com.ws.utils.CallbackDispatcher;

// action status set two
class StatusSetTwoAction implements CallbackDispatcher.Callback {

        final IdStatMachine machine;

        StatusSetTwoAction(IdStatMachine machine) {
            this.machine = machine;
        }

        @Override
        public void dispatch(Object callee) { applyStatusTwo((IdStatMachine.StateListener) callee); }

        public void applyStatusTwo(IdStatMachine.StateListener l) { l.onStateChanged(2); }

    }
