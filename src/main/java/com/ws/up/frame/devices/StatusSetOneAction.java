/*
 * Dispatcher callback that casts each callee to IdStatMachine.StateListener and reports state 1
 * through onStateChanged. Any other callee type throws ClassCastException.
 */
package com.ws.up.frame.devices;

import com.ws.utils.CallbackDispatcher;

// action status set one
class StatusSetOneAction implements CallbackDispatcher.Callback {

        final IdStatMachine machine;

        StatusSetOneAction(IdStatMachine machine) {
            this.machine = machine;
        }

        @Override
        public void dispatch(Object callee) { applyStatusOne((IdStatMachine.StateListener) callee); }

        public void applyStatusOne(IdStatMachine.StateListener l) { l.onStateChanged(1); }

    }
