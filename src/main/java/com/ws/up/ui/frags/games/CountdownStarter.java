/*
 * Moves countdown work onto the UI thread by posting a fresh CountdownTick through the fragment's
 * activity each time it runs, so the tick can touch views.
 */
package com.ws.up.ui.frags.games;

class CountdownStarter implements Runnable {
    final PinchBombFragment owner;

    CountdownStarter(PinchBombFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.getActivity().runOnUiThread(new CountdownTick(this));
    }
}
