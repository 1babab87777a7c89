/*
 * Orders CommChannel objects by their address strings; ReloadBulbListRunnable sorts with it so
 * channels sharing an address become adjacent and are removed in one pass.
 */
package com.ws.up.ui.frags;

import com.ws.up.base.comm.CommChannel;

import java.util.Comparator;

class AddressComparator implements Comparator {
    final ReloadBulbListRunnable owner;

    AddressComparator(ReloadBulbListRunnable owner) {
        this.owner = owner;
    }

    public int compareByAddress(CommChannel lhs, CommChannel rhs) {
        return lhs.getAddress().toString().compareTo(rhs.getAddress().toString());
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareByAddress((CommChannel) lhs, (CommChannel) rhs);
    }
}
