/*
 * Dispatcher callback that casts each callee to IdStatMachine.StateListener and reports state 0
 * through onStateChanged. Any other callee type throws ClassCastException.
 */
package com.ws.up.frame.devices;

import com.ws.utils.CallbackDispatcher;

// action status set zero
class StatusSetZeroAction implements CallbackDispatcher.Callback {

        final IdStatMachine machine;

        StatusSetZeroAction(IdStatMachine machine) {
            this.machine = machine;
        }

        @Override
        public void dispatch(Object callee) { applyStatusZero((IdStatMachine.StateListener) callee); }

        public void applyStatusZero(IdStatMachine.StateListener l) { l.onStateChanged(0); }

    }
