/*
 * Rebuilds bulbGroup from live channels on the TaskPool queue and refreshes the rows only on
 * change. It snapshots the old items and connCounts, gathers channels from the connection manager
 * by state in elian mode or from slave devices otherwise, sorts them by address and drops
 * duplicates, then adds one group item per channel. A changed count, a vanished id or a row count
 * not matching bulbGroup triggers reloadBulbs.
 */
package com.ws.up.ui.frags;

import android.util.Log;

import com.ws.up.base.comm.CommAddr;
import com.ws.up.base.comm.CommChannel;
import com.ws.up.base.comm.LeConnection;
import com.ws.up.base.comm.UdpConnection;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.group.GroupCtrlItem;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

class ReloadBulbListRunnable implements Runnable {
    final ReloadRunnable owner;

    ReloadBulbListRunnable(ReloadRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Snapshots taken before the reset are the baseline for the change check at the end.
        List orignal = (List) owner.fragment.bulbGroup.getItems().clone();
        owner.fragment.bulbGroup.reset();
        int[] copy = owner.fragment.connCounts.clone();
        List conns = new LinkedList<CommChannel>();
        // Only this branch writes connCounts; in the other the count check finds no change, so
        // changes are caught by ids and row count.
        if (owner.fragment.elianMode) {
            // First, query connection manager for device list
            conns.addAll(CoreData.getInstance().connManager.mapByState(4).get(4));

            List connsLeHci = CoreData.getInstance().connManager.mapByState(6).get(3);
            List connsLeGatt = CoreData.getInstance().connManager.mapByState(6).get(6);
            List connsLeDf = CoreData.getInstance().connManager.mapByState(8).get(8);

            List connsOnGpio = CoreData.getInstance().connManager.mapByState(1).get(1);

            List connsOnUart = CoreData.getInstance().connManager.mapByState(2).get(2);

            // Each count is stored at the index passed to get, so only slots 1, 2, 3, 4, 6 and 8
            // of the ten change.
            owner.fragment.connCounts[4] = conns.size();
            owner.fragment.connCounts[3] = connsLeHci.size();
            owner.fragment.connCounts[6] = connsLeGatt.size();
            owner.fragment.connCounts[8] = connsLeDf.size();
            owner.fragment.connCounts[1] = connsOnGpio.size();
            owner.fragment.connCounts[2] = connsOnUart.size();
            Log.d(BulbSelectFragment.TAG,"on conn before size:" + conns.size());

            conns.addAll(connsLeHci);
            conns.addAll(connsLeGatt);
            conns.addAll(connsLeDf);
            conns.addAll(connsOnGpio);
            conns.addAll(connsOnUart);
            Log.d(BulbSelectFragment.TAG,"on conn after size:" + conns.size());

            Log.d(BulbSelectFragment.TAG," * * * Reachable conns: " + connsLeDf + "\n * * * AllConns: " + conns);
        } else {
            // query all registered and active devices for connectome devices
            List all = CoreData.getInstance().idManager.getSlaveDevices();
            // Devices whose getCommChannel() is null get no group item.
            for (int i=0; i<all.size(); i++) {
                BaseDevice item = (BaseDevice) all.get(i);
                CommChannel conn = item.getCommChannel();
                Log.d(BulbSelectFragment.TAG,"Checking device(" + item.getName() + "/" + item.getId() + ")'s conn: " +
                        item.getCommAddr() + " => " + conn);
                if (conn != null) {
                    conns.add(conn);
                }
            }
            Log.d(BulbSelectFragment.TAG," * * * AllConns: " + conns);
        }
        // Second, filter similar address
        Collections.sort(conns, new AddressComparator(this));

        // Filter case: [A, B, B] -> [A, B]
        for (int index=0; index+1<conns.size(); index++) {
            // Sorting made equal addresses neighbours; after a removal index steps back to
            // recheck. Trace [A, B, B]: index 1 matches, one B goes, index drops to 0 then rises
            // to 1, and the loop ends at [A, B].
            if (((CommChannel) conns.get(index)).getAddress().equals(
                ((CommChannel) conns.get(index + 1)).getAddress())) {
                conns.remove(index);
                index--;
            }
        }

        // Third, distribute to UI
        // Add new found device ...
        for (Object item : conns) {
            CommChannel conn = (CommChannel) item;
            // Without a registered id, a BLE channel gets its address as a long with the top byte
            // set to ff, a UDP channel gets its own id, and other types keep null.
            UniId id = CoreData.getInstance().idManager.getIdByAddr(conn.getAddress());
            if (null == id) {
                if (conn instanceof LeConnection) {
                    id = new UniId(((CommAddr.BleAddr) conn.getAddress().getAddr()).toLong() | 0xff00000000000000L);
                } else if (conn instanceof UdpConnection) {
                    id = ((UdpConnection) conn).getId();
                }
            }
            Log.i(BulbSelectFragment.TAG, "Added dev with id:" + id);
            GroupCtrlItem newItem = new GroupCtrlItem(id);
            owner.fragment.bulbGroup.addItem(newItem);
        }
        // Logic of comparison can be tricky...
        boolean diff = false;
        for (int i = 0; i < owner.fragment.connCounts.length; ) {
            if (owner.fragment.connCounts[i] != copy[i]) {                  // rough condition ...
                diff = true;
                break;
            }
            i++;
        }
        // With equal counts, an id from the old group missing now still flags a change; new ids
        // alone do not.
        if (!diff) { // use all connections ...
            List newList = owner.fragment.bulbGroup.getItems();
            for (Object data : orignal) {
                boolean exists = false;
                for (Object item : newList) {
                    if (((GroupCtrlItem) item).getId().equals(((GroupCtrlItem) data).getId())) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    diff = true;
                    break;
                }
            }
        }
        // A row count differing from the group size forces an update whatever diff says, e.g. 3
        // rows against 4 items, which covers newly added ids.
        boolean updating = owner.fragment.selectedItems.size() == owner.fragment.bulbGroup.getItemCount() ? diff : true;
        if (updating) {
            Log.i(BulbSelectFragment.TAG, "Reload bulb list: " + owner.fragment.bulbGroup.getItems());
            // reloadBulbs runs here on the queue and posts the row swap to the UI thread.
            owner.fragment.reloadBulbs();
        } else {
            Log.i(BulbSelectFragment.TAG, "Reload bulb skiped...");
        }
    }
}
