package com.ws.up.ui.breathe;

/**
 * Holds a fragment and an index so a posted task can later call BreatheFragment.populateGrid with
 * them.
 */
final class IndexedRunnable implements Runnable {
    private final BreatheFragment fragment;
    private final int index;
    
    private IndexedRunnable(BreatheFragment fragment, int index) {
        this.fragment = fragment;
        this.index = index;
    }
    
    public static Runnable create(BreatheFragment fragment, int index) {
        return new IndexedRunnable(fragment, index);
    }
    
    @Override
    public void run() {
        fragment.populateGrid(index);
    }
}
