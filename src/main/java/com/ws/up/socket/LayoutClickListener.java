/*
 * Captures a frame layout, its group and an index when built; on click it passes all three, plus
 * the clicked view, to the device-list adapter's bindActions. The index is fixed at creation, so
 * if a row comes to stand for another index, it needs a new listener.
 */
package com.ws.up.socket;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

final class LayoutClickListener implements View.OnClickListener {

    private LayoutClickListener(DeviceListAdapter owner, FrameLayout layout, ViewGroup group, int index) {
        mOwner = owner;
        mLayout = layout;
        mGroup = group;
        mIndex = index;
    }

    public static View.OnClickListener create(DeviceListAdapter owner, FrameLayout layout, ViewGroup group, int index) {
        return new LayoutClickListener(owner, layout, group, index);
    }

    @Override public void onClick(View v) {
        mOwner.bindActions(mLayout, mGroup, mIndex, v);
    }

    private final DeviceListAdapter mOwner;
    private final FrameLayout mLayout;
    private final ViewGroup mGroup;
    /**
     * Set once in the constructor and never changed afterwards.
     */
    private final int mIndex;
}
