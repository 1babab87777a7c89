/*
 * Forwards server connection events to the IdManager. A new connection goes to
 * handleNewConnection, a disconnect removes the device at that address, and server status changes
 * are ignored.
 */
package com.ws.up.frame.devices;

import com.ws.up.base.comm.CommAddr;
import com.ws.up.base.comm.CommServer;

// server listener of the id manager
class IdManagerServerListener extends CommServer.CommServerListener {

        final IdManager manager;

        IdManagerServerListener(IdManager idManager) { this.manager = idManager; }

        @Override
        public void onConnected(CommAddr addr) { manager.handleNewConnection(addr); }

        @Override
        public void onDisconnected(CommAddr addr) { manager.removeDeviceByAddr(addr); }

        @Override
        public void onStatusChanged(int lastStat, int stat) {}
    }
