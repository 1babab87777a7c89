/*
 * Lists the connected devices of the first group with their day and night timers, and writes edits
 * back to the timer controller. refreshList builds one CountdownAdapter item per qualifying device
 * from its on and off TimerNodes, passing a task that calls refreshList again; onResume runs it.
 * onPause copies each adapter item's times, presets and on flag back into the matching nodes.
 */
package com.ws.up.ui.frags.scene;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ws.commons.mode.AddMode;
import com.ws.up.R;
import com.ws.up.base.comm.CommChannel;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.devices.slaves.TimerController;
import com.ws.up.frame.group.GroupCtrlItem;
import com.ws.up.ui.config.UiHelper;
import com.ws.utils.Logger;

import java.util.ArrayList;
import java.util.Set;

public class DayNightFragment extends Fragment {
	
	private static final String TAG = DayNightFragment.class.getSimpleName();
	
	private TimerFragment.CountdownAdapter adapter;
	private ListView listView;
	
	private ArrayList<GroupCtrlItem> items = new ArrayList<GroupCtrlItem>();
	
	/**
	 * A new adapter is made on every call, so the list is rebuilt rather than updated in place.
	 */
	final void refreshList() {
		adapter = new TimerFragment.CountdownAdapter(getActivity(), R.layout.timer_list_day_night, getActivity().getLayoutInflater(), AddMode.ADD_DAYNIGHT,
			new DayNightRefreshTask(this));

		
		items.clear();
		
		for (GroupCtrlItem item: (ArrayList<GroupCtrlItem>) CoreData.getFirstGroup().getItems()) {
			// A device qualifies only with a slave, a comm address, protocol version 3 or lower,
			// and a channel in state 4.
			if (item.getSlave() != null && item.getSlave().getCommAddr() != null
				&& item.getSlave().getProtocolVersion() <= 3) {
				
				CommChannel ch = CoreData.getInstance().connManager.getConnectionInfo(item.getSlave().getCommAddr());
				
				if (ch != null && ch.getState() == 4) {
					// true device
					items.add(item);
					TimerController.CountdownItem cItem = new TimerController.CountdownItem();
					cItem.deviceName = item.getSlave().getName();
					cItem.devId = item.getSlave().getId();	// uniid
					cItem.isFolded = true;
					cItem.taskType = 2;

					// node
					final TimerController.TimerNode onNode = CoreData.timerController.findOnNode(item.getSlave().getId());
					final TimerController.TimerNode offNode = CoreData.timerController.findOffNode(item.getSlave().getId());

					// The row shows as on only when both nodes exist and both are on.
					if (onNode != null && offNode != null && onNode.isOn && offNode.isOn) {
						cItem.isOn = true;
					}

					// A missing node leaves that side's time and preset at the item defaults.
					if (onNode != null) {
						cItem.defaultOnTime = onNode.alarmTime;
						cItem.onColorPreset = onNode.last;
					}

					if (offNode != null) {
						cItem.defaultOffTime = offNode.alarmTime;
						cItem.offColorPreset = offNode.last;
					}

					adapter.add(cItem);
				}
			}
		}
		
		listView.setAdapter(adapter);
		
		// items holds only qualifying devices, so the toast also shows when the group has devices
		// but none qualify.
		if (items.isEmpty()) {
			UiHelper.showToast(R.string.alert_no_device_connected, false);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_day_night, null);
		listView = (ListView)v.findViewById(R.id.lv_daynight);
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		refreshList();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Logger.log(TAG, "start saving some data");
		
		// This loop only logs each day-night timer and whether the id manager knows its device.
		Set<Long> test = CoreData.timerController.dnTimers.keySet();

		for (long x : test) {
			final TimerController.TimerNode node = CoreData.timerController.dnTimers.get(x);

			if (CoreData.getInstance().idManager.getDevice(node.devId) == null) {
				Logger.log(TAG, "device not connected!");
			} else {
				Logger.log(TAG, "device connected!");
			}

			Logger.log(TAG, node.toString());
		}

		// write the edited list values back into the timer nodes
		for (int i = 0; i < adapter.getCount(); i++) {
			TimerController.CountdownItem item = (TimerController.CountdownItem) adapter.getItem(i);
			// Rows whose device is no longer in the first group are skipped.
			GroupCtrlItem ctrlItem = CoreData.getFirstGroup().findItem(item.devId);
			if (ctrlItem != null) {
				UniId uniid = ctrlItem.getSlave().getId();
				TimerController.TimerNode on = CoreData.timerController.findOnNode(uniid);
				TimerController.TimerNode off = CoreData.timerController.findOffNode(uniid);
				Log.d("xyz", i+","+on);
				Log.d("xyz", i+","+off);

				if (on != null) {
					on.alarmTime = item.defaultOnTime;
					on.last = item.onColorPreset;
					// Both nodes take the row's single on flag.
					on.isOn = item.isOn;
				}

				if (off != null) {
					off.alarmTime = item.defaultOffTime;
					off.last = item.offColorPreset;
					off.isOn = item.isOn;
				}

				Log.d("asdf", "pause, on:" + on);
				Log.d("asdf", "pause, off:" + off);
			}

		}
	}
}
