/*
 * Shows the connected socket devices and keeps the list current while the screen is visible.
 * onResume schedules refreshDevices on a task queue after 3000 ms, and onPause removes it.
 * refreshDevices asks each channel in state 1 to connect. Then, on the main thread, it drops
 * listed devices whose channel left state 4, appends newly seen state-4 channels and notifies the
 * adapter. The refresh icon starts a 5000 ms scan.
 */
package com.ws.up.socket;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.ws.commons.util.MainThread;
import com.ws.up.R;
import com.ws.up.base.comm.CommChannel;
import com.ws.up.frame.CoreData;
import com.ws.up.ui.activity.BaseActivity;
import com.ws.utils.TaskPool;

import java.util.ArrayList;
import java.util.List;

public class DeviceListActivity extends BaseActivity{
	
	static final String TAG=DeviceListActivity.class.getSimpleName();
	
	ArrayList<SocketDevice> devices=new ArrayList<>();
	private ListView listView;
	private BaseAdapter adapter = new DeviceListAdapter(this);
	private ImageView refreshView;
	
	static void sendScanRequest(View btn) {
		CoreData.getInstance().connManager.startScan(5000);
	}

	/**
	 * Devices are matched by address alone, so a channel is new only when no listed device has its
	 * address.
	 */
	private boolean isNewDevice(CommChannel conn) {
		for(SocketDevice dev:devices) {
			if(conn.getAddress().equals(dev.addr))
				return false;
		}
		return true;
	}
	
	/**
	 * Devices with no channel info are only logged and kept. Removal happens in a second pass
	 * because removing while iterating devices would throw ConcurrentModificationException.
	 * Returns whether anything was removed.
	 */
	private boolean removeOfflineDevices() {
		ArrayList<SocketDevice> offlines=new ArrayList<>();
		for(SocketDevice dev:devices) {
			CommChannel conn=CoreData.getInstance().connManager.getConnectionInfo(dev.addr);
			if(conn==null) {
				Log.e(TAG,"connection null for address:"+dev.addr);
				continue;
			}
			// state 4: connected
			if(conn.getState()!=4)
				offlines.add(dev);
		}
		boolean flag=false;
		for(SocketDevice dev:offlines) {
			devices.remove(dev);
			Log.i(TAG,"removed a dev offline:"+dev.addr);
			flag=true;
		}
		return flag;
	}
	
	/**
	 * Kept in a field so onPause can remove the same instance that onResume scheduled.
	 */
	private final Runnable refreshTask=this::refreshDevices;
	
	final void refreshDevices() {
		// States 1 to 9 are all queried for the log, but only state 1 triggers any action.
		for(int i=1;i<10;i++) {
			List<CommChannel> conns=CoreData.getInstance().connManager.listByState(i);
			
			Log.i(TAG,"@@@status:"+i+", count:"+conns.size());
			if(i==1) {
				Log.i(TAG,"@@@track it");
				for(CommChannel conn:conns) {
					Log.i(TAG,"conn name:"+conn.getDeviceName());
					// Each found plug is connected, so it can show in the list.
					conn.connect();
					Log.i(TAG,"trying to connect!");
				}
			}
		}
		// The list is read by the adapter on the main thread, so it is only changed there.
		MainThread.getHandler().post(() -> {
			boolean changed=removeOfflineDevices();
			List<CommChannel> conns=CoreData.getInstance().connManager.listByState(4);
			for(CommChannel conn:conns) {
				if(isNewDevice(conn)) {
					devices.add(new SocketDevice(conn.getDeviceName(),SocketDevice.DeviceType.SingleSocket,false,conn.getAddress()));
					changed=true;
				}
			}
			if(changed) {
				// The adapter is notified only when the list changed.
				NotifyAdapterTask.create(adapter).run();
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list_layout);
		listView=(ListView)findViewById(R.id.lvDevices);
		refreshView=(ImageView)findViewById(R.id.ivRefresh);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		refreshView.setOnClickListener(DeviceListActivity::sendScanRequest);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		TaskPool.getQueue().remove(refreshTask);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		TaskPool.getQueue().schedule(refreshTask, 3000L, 0L);
	}

}
