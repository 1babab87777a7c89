/*
 * Channel listener that only writes Android log lines under the IdManager tag. It logs each state
 * change of a local address in "last -> new" order and each packet received on it, and changes no
 * state.
 */
package com.ws.up.frame.devices;

import android.util.Log;

import com.ws.up.base.comm.CommAddr;
import com.ws.up.base.comm.CommChannel;
import com.ws.up.base.packet.Packet;

class AddrStatusLogger extends CommChannel.CommListener {

        final IdManager manager;

        AddrStatusLogger(IdManager idManager) { this.manager = idManager; }

        @Override
        public void onStateChanged(CommAddr localAddr, int stat, int lastState) {
            Log.i(IdManager.TAG, "Addr changed status: " + localAddr + " / " + lastState + " -> " + stat);
        }

        @Override
        public void onMessage(CommAddr localAddr, Packet packet) {
            Log.i(IdManager.TAG, "Addr received new message: " + localAddr + " / " + packet);
        }
    }
