/*
 * Provides a CommServer that does nothing, used to fill a server slot whose transport is off.
 * Actions are no-ops, send and receive report false, and queries return null, which is why
 * GeneralConnManager checks query results for null.
 */
package com.ws.up.base.comm;

import com.ws.up.base.packet.Packet;

import java.util.List;
import java.util.Map;

public class FakeManager extends CommServer {
    @Override
    public void startScan(int duration) {

    }

    @Override
    public void disconnect(CommAddr addr) {

    }

    @Override
    public void stopScan() {

    }

    @Override
    public void disconnectByState(int state) {

    }

    @Override
    public CommChannel getConnectionInfo(CommAddr addr) {
        return null;
    }

    @Override
    public Map<Integer, List<CommChannel>> mapByState(int state) {
        return null;
    }

    @Override
    public List listByState(int state) {
        return null;
    }

    @Override
    public void handlePacket(Packet p) {

    }

    @Override
    public boolean onReceive(Packet p, CommChannel.ResultCallback cb) {
        return false;
    }

    @Override
    public boolean onSend(Packet p, CommChannel.ResultCallback cb) {
        return false;
    }

    @Override
    public void save(Map dest) {

    }

    @Override
    public Object restore(Map source) {
        return null;
    }
}
