/*
 * Provides one CommServer front for several transports. The constructor fills three slots from the
 * SDK config: slot 0 is BLE or a fake, slot 1 is UDP or a fake, slot 2 is always a fake. Calls
 * about one address go to a slot chosen by routeTable[addrType]. Scan and disconnect-by-state
 * calls fan out to every slot, and list or map queries merge the slots' results. Each slot gets a
 * GeneralCommListener that refers back to this manager.
 */
package com.ws.up.base.comm;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.util.Log;

import com.ws.sdk.SdkEntry;
import com.ws.up.R;
import com.ws.up.base.packet.Packet;
import com.ws.up.base.packet.PacketHandler;
import com.ws.up.frame.CoreData;
import com.ws.up.ui.config.UiHelper;
import com.ws.utils.ISaveRestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GeneralConnManager extends CommServer implements PacketHandler, ISaveRestore {

	private final static String LOG_TAG = GeneralConnManager.class.getSimpleName();

	private CommServer servers [] = new CommServer[3];
	/**
	 * Maps addrType to a slot: 0, 1 and 4 (IPv4, IPv6, relay) go to slot 1, and 2, 3 and 5 (BT,
	 * TI, mesh) go to slot 0. A type of 6 or more is outside this table and throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private final int routeTable [] = {
			1,
			1,
			0,
			0,
			1,
			0
	};

	public GeneralConnManager() {
		if (SdkEntry.getConfig().bleEnabled)
			servers[0] = new BleManager();
		else
			servers[0] = new FakeManager();

		if (SdkEntry.getConfig().udpEnabled)
			servers[1] = new UdpManager();
		else
			servers[1] = new FakeManager();

		servers[2] = new FakeManager();

		for(CommServer item : servers) {
			item.addListener(new GeneralCommListener(this));
		}

	}

	private final CommServer serverFor(Packet p) {
		return servers[routeTable[p.address.getAddrType()]];
	}

	private final CommServer serverFor(CommAddr a) {
		return servers[routeTable[a.getAddrType()]];
	}

	final void handleBluetoothState(int newState) {
		// Only state 0 acts, and it reads slot 0's status: NOT_SUPPORT shows a toast, and
		// NOT_ENABLED asks the system to enable Bluetooth when an activity is known. A FakeManager
		// keeps status -1, so it triggers nothing.
		switch(newState) {
			case 0:
				switch(servers[0].getStatus()) {
					case BleManager.E_BLE_MANGER_STATUS_NOT_SUPPORT:
						UiHelper.showToast(R.string.ble_not_supportted, true);
						break;
					case BleManager.E_BLE_MANGER_STATUS_NOT_ENABLED:
						if (CoreData.activity != null) {
							Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							CoreData.activity.startActivity(enableBtIntent);
						}
						break;
					default:
						break;
				}
				break;

		}
	}

	/**
	 * Starts the channels in the given state: each one is asked to connect.
	 */
	public void startComm(int state) {
		// Every channel currently in the given state, from all slots, is asked to connect.
		for (Object channel : listByState(state)) {
			((CommChannel) channel).connect();
		}
	}

	/**
	 * Stops every scan and releases every channel, whatever its state.
	 */
	public void stopAll() {
		stopScan();
		// Covers states 0–9, the same range as the mapByState buckets.
		for (int state = 0; state < 10; state++) {
			disconnectByState(state);
		}
	}

	/**
	 * A UDP connection to the given peer (see UdpManager.open); null without UDP.
	 */
	public UdpConnection openUdp(CommAddr addr) {
		// Only slot 1 can hold a UdpManager, so this returns null when UDP is off in the config.
		return servers[1] instanceof UdpManager ? ((UdpManager) servers[1]).open(addr) : null;
	}

	public void checkAllStates() {
		// Calls states 0–2, of which only 0 has an effect.
		for(int i = 0; i < 3; i++) {
			handleBluetoothState(i);
		}
	}

	@Override
	public void startScan(int timeout) {
		for(CommServer item : servers) {
			item.startScan(timeout);
		}
	}

	@Override
	public void handlePacket(Packet p) {
		serverFor(p).handlePacket(p);
	}

	@Override
	public void disconnect(CommAddr addr) {
		serverFor(addr).disconnect(addr);
	}

	@Override
	public void save(Map dest) { }

	@Override
	public boolean onReceive(Packet p, CommChannel.ResultCallback cb) {
		return serverFor(p).onReceive(p, cb);
	}

	@Override
	public Object restore(Map source) {
		return this;
	}

	@Override
	public void stopScan() {
		for(CommServer item : servers)
			item.stopScan();
	}

	@Override
	public void disconnectByState(int state) {
		for(CommServer item : servers)
			item.disconnectByState(state);
	}

	@Override
	public boolean onSend(Packet p, CommChannel.ResultCallback cb) {
		return serverFor(p).onSend(p, cb);
	}

	@Override
	public CommChannel getConnectionInfo(CommAddr addr) {
		return addr != null ? serverFor(addr).getConnectionInfo(addr) : null;
	}

	@Override
	@SuppressLint("UseSparseArrays")
	public Map<Integer, List<CommChannel>> mapByState(int state)
	{
		// Buckets 0–9 are prefilled, but only the bucket for state is filled, taking each slot's
		// entry for that state. FakeManager slots return null maps and are skipped.
		Map result = new HashMap<Integer, ArrayList>();
		for(int i = 0; i < 10; i++)
		{
			result.put(i, new ArrayList<CommChannel>());
		}

		for(CommServer server : servers)
		{
			if (server != null) {
				Map map = server.mapByState(state);
				if (map != null) {
					List added = (List) map.get(state);
					Log.i(LOG_TAG, "state:" + state + ",conn num:" + added.size());
					((List)result.get(state)).addAll(added);
				}
			}
		}

		return result;
	}

	@Override
	public List listByState(int state)
	{
		// Concatenates the matching channels from each slot in slot order. Null or empty lists add
		// nothing.
		List result = new ArrayList<>();
		for(CommServer server : servers)
		{
			if (server != null) {
				List map = server.listByState(state);
				if (map != null && !map.isEmpty()) {
					result.addAll(map);
				}
			}
		}

		return result;
	}
}
