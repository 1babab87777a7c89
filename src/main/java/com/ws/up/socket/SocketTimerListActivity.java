/*
 * Shows the timers of a single device as a list and lets the user add, edit, delete, fold and
 * switch them. onCreate wires the header buttons and reads the "dev_id" extra. Each onResume
 * rebuilds the adapter from the SDK timer node map and queues the refresh task on the TaskPool
 * queue, and onPause removes that task. TimerListAdapter draws each CountdownItem as either a
 * foldable normal row or a day/night row, and attaches nested listeners to it. Those listeners
 * post TimerController add and delete tasks, and their result methods restore the switch and the
 * item's isOn flag when a step fails. The items' isOn, isFolded, view and itemView fields are
 * shared by the rows, the listeners and refreshCountdowns.
 */
package com.ws.up.socket;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ws.commons.mode.AddMode;
import com.ws.commons.util.MainThread;
import com.ws.sdk.SdkEntry;
import com.ws.up.R;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.devices.slaves.TimerController;
import com.ws.up.frame.group.GroupCtrlItem;
import com.ws.up.ui.activity.BaseActivity;
import com.ws.up.ui.config.UiHelper;
import com.ws.up.ui.view.SimpleSwitch;
import com.ws.utils.Logger;
import com.ws.utils.TaskPool;

import java.util.Map;
import java.util.Set;

/**
 * Screen for one device's timers; the device is chosen by the "dev_id" long extra and stays
 * unresolved when that extra is absent or 0.
 */
public class SocketTimerListActivity extends BaseActivity {
	/**
	 * A new adapter is created on every populateItems call, so it holds only the items loaded on
	 * the latest resume.
	 */
	private TimerListAdapter adapter;
	/**
	 * Built once in the constructor so that onPause can remove the same instance that onResume
	 * scheduled.
	 */
	private Runnable refreshTask = null;
	/**
	 * Stays 0 when the intent has no "dev_id"; the editors are still started with that 0.
	 */
	long deviceId;
	private BaseDevice device;
	static final String TAG = SocketTimerListActivity.class.getSimpleName();
	private ListView listView;

	public SocketTimerListActivity() {
		super();
		refreshTask = SocketTimerListRefreshTask.create(this);
	}

	/**
	 * Dialog item handler where which is the tapped index in R.array.timer_task_types: 0 opens the
	 * alarm editor and 1 the countdown editor; any other index starts nothing. The device id goes
	 * along as "dev_id".
	 */
	void startEditorForType(DialogInterface dialog, int which) {
		Intent editor = null;
		switch (which) {
			case 0:
				editor = new Intent(this, EditAlarmActivity.class);
				break;
			case 1:
				editor = new Intent(this, EditCountdownActivity.class);
				break;
		}
		if (editor != null) {
			editor.putExtra("dev_id", deviceId);
			this.startActivity(editor);
		}
	}

	void onAddClicked(View v) {
		showTypeDialog();
	}

	private void onBackClicked(View v) {
		finish();
	}

	/**
	 * Binds a fresh adapter to the list, then adds one CountdownItem for each entry of the SDK
	 * timer node map. An entry is skipped when an item whose currentUtc equals the entry's key is
	 * already in the adapter.
	 */
	private void populateItems() {
		adapter = new TimerListAdapter(this, R.layout.timer_list_item, getLayoutInflater(), AddMode.ADD_NORM, deviceId);
		listView.setAdapter(adapter);
		Set<Map.Entry<Long, TimerController.TimerNode>> nodeEntrySet = SdkEntry.getDeviceApi().getTimers().getNodeMap().entrySet();
		for (Map.Entry<Long, TimerController.TimerNode> oneNode : nodeEntrySet) {
			// findItemById compares the map key with currentUtc, so this check relies on loadFrom
			// setting currentUtc from the node.
			if (adapter.findItemById(oneNode.getKey()) == null) {
				TimerController.CountdownItem countdownItem = new TimerController.CountdownItem();
				countdownItem.loadFrom(oneNode.getValue());
				adapter.add(countdownItem);
				adapter.notifyDataSetChanged();
				Logger.log("trace","added an item:" + countdownItem);
			} else {
				Logger.log("trace","already contains key:" + oneNode.getKey());
			}
		}
	}

	private void showTypeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(R.array.timer_task_types, this::startEditorForType);
		builder.create().show();
	}

	/**
	 * Can be called from any thread because it only posts the reload task to MainThread's handler.
	 */
	final void scheduleRefresh() {
		MainThread.getHandler().post(SocketTimerReloadTask.create(this));
	}

	/**
	 * Rewrites the countdown text of the rows now on screen. For example, nextUtc - now =
	 * 3,725,000 ms gives 3725 s, which is 1 h, 2 min and 5 s and shows as "01:02:05". Hours are
	 * not wrapped, so 90,000 s shows "25:00:00".
	 */
	final void refreshCountdowns() {
		// Loops over the number of attached child views and offsets each index by the first
		// visible position to get the adapter position. Only taskType 0 rows with a detail view get live text.
		int count = listView.getChildCount();
		Log.i(TAG, "view count:" + count + ",adpter count:" + adapter.getCount());
		for (int i = 0; i < count; i++) {
			// Child index i plus the first visible position gives the adapter position of that
			// on-screen row.
			TimerController.CountdownItem item = (TimerController.CountdownItem) adapter.getItem(listView.getFirstVisiblePosition() + i);
			if (item.taskType == 0) {
				long current = System.currentTimeMillis();
				if (item.itemView != null) {
					TextView countdownText = (TextView) item.itemView.findViewById(R.id.tv_countdown_time);
					// Once the target time has passed, the row shows the item's static timeText
					// instead of a countdown.
					if (item.nextUtc < current) {
						countdownText.setText(item.timeText);
					} else {
						if (countdownText != null) {
							long seconds = (item.nextUtc - current) / 1000;
							int hour = (int) (seconds / 3600);
							int minute = (int) (seconds % 3600 / 60);
							int secs = (int) (seconds % 60);
							String formatted = String.format("%02d:%02d:%02d", hour, minute, secs);
							countdownText.setText(formatted);
						}
					}
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_socket_timer_list);
		findViewById(R.id.ivBack).setOnClickListener(this::onBackClicked);
		findViewById(R.id.tvAdd).setOnClickListener(this::onAddClicked);
		findViewById(R.id.tvAdd).setOnLongClickListener(new SocketTimerLongClickListener(this));

		listView = (ListView) findViewById(R.id.lvTimerList);

		// getLongExtra returns the default 0 when the extra is missing, and that case skips the
		// device lookup below.
		deviceId = getIntent().getLongExtra("dev_id", 0);
		if (deviceId != 0) {
			TextView tvDeviceName = (TextView) findViewById(R.id.tvDeviceName);
			device = CoreData.getInstance().idManager.getDevice(new UniId(deviceId));
			if (device == null) {
				Log.e(TAG, "activity onCreate device not found!?");
			} else {
				tvDeviceName.setText(device.getName());
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Takes the periodic refresh off the queue while the screen is paused, so it does not
		// touch views that are not showing.
		TaskPool.getQueue().remove(refreshTask);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The items are loaded before the refresh is scheduled, so the refresh always finds an
		// adapter set on listView.
		populateItems();
		TaskPool.getQueue().schedule(refreshTask, 1000, 0);
	}

	/**
	 * ArrayAdapter of CountdownItem objects. viewType picks which row builder getView uses.
	 * deviceId is passed on to the editors, and selectedItem records the last item whose edit
	 * button was tapped while its device was connected.
	 */
	public static class TimerListAdapter extends ArrayAdapter implements AdapterView.OnItemClickListener {
		private AddMode viewType;
		private LayoutInflater inflater;
		private long deviceId;
		public TimerController.CountdownItem selectedItem;

		public TimerListAdapter(Context context, int textViewResourceId, LayoutInflater inflater, AddMode viewType, long deviceId) {
			super(context, textViewResourceId);
			this.inflater = inflater;
			this.viewType = viewType;
			this.deviceId = deviceId;
		}

		/**
		 * Binds a normal row. A recycled view is reused, and every listener is replaced with one
		 * bound to the current item. The detail panel is rebuilt so that it appears only when the
		 * item is not folded.
		 */
		private View buildNormalView(final int position, View recycledView, ViewGroup parent) {
			View timerItemView = null;

			if (recycledView == null) {
				timerItemView = inflater.inflate(R.layout.timer_list_item, null);
			} else {
				timerItemView = recycledView;
			}
			// White is set on every bind, so a recycled row keeps no color from an earlier use.
			timerItemView.setBackgroundColor(0xFFFFFFFF);
			Logger.log(TAG, "getView called pos:" + position);
			TimerController.CountdownItem item = (TimerController.CountdownItem) getItem(position);
			timerItemView.setTag(item);
			if (item == null) {
				Log.e(TAG, "get item failed!");
			} else {
				// Links the item back to its row, so other code can reach the row's widgets from
				// the item alone.
				item.view = timerItemView;
				RelativeLayout upperPanel = (RelativeLayout) timerItemView.findViewById(R.id.upper_panel);
				upperPanel.setOnClickListener(new FoldClickListener(this, item));
				TextView taskName = (TextView) timerItemView.findViewById(R.id.tv_countdown_task_name);
				taskName.setText(item.taskName);
				ImageView type = (ImageView) timerItemView.findViewById(R.id.iv_type);
				// Task type 1 gets the clock icon; every other type gets the countdown icon.
				type.setImageResource(item.taskType == 1 ? R.drawable.icon_clock : R.drawable.icon_countdown);
				ImageView btnDel = (ImageView) timerItemView.findViewById(R.id.iv_del);
				DeleteClickListener delListener = new DeleteClickListener(item, this);
				btnDel.setOnClickListener(delListener);
				SimpleSwitch startStopSwitch = (SimpleSwitch) timerItemView.findViewById(R.id.ss_start_stop);
				// The listeners are cleared first, so a recycled switch does not also notify the
				// listener of the item it showed before.
				startStopSwitch.statusListeners.clear();
				ItemSwitchListener itemSwitchListener = new ItemSwitchListener(this, item);
				startStopSwitch.statusListeners.add(itemSwitchListener);

				// isOn is shown as switch status 1 and off as status 3; onStatusChanged acts only
				// on 0 and 2.
				if (item.isOn) {
					startStopSwitch.setStatus(1);
				} else {
					startStopSwitch.setStatus(3);
				}

				ImageView imsgView = (ImageView) timerItemView.findViewById(R.id.iv_settings);
				EditClickListener editClickListener = new EditClickListener(this, item);
				imsgView.setOnClickListener(editClickListener);

				LinearLayout upperRow = (LinearLayout) timerItemView.findViewById(R.id.ll_timer_row);
				// A recycled row can still hold the detail panel of another item, so any panel
				// found by id is removed before this item's panel is decided.
				View detailView = upperRow.findViewById(R.id.rl_timer_detail);
				if (detailView != null) {
					upperRow.removeView(detailView);
				}
				// When folded, the item's own detail view is detached from its parent and dropped;
				// refreshCountdowns then skips this item because itemView is null.
				if (item.isFolded) {
					Log.d(TAG, "item is folded!");
					if (item.itemView != null) {
						LinearLayout parent0 = (LinearLayout) item.itemView.getParent();
						if (parent0 != null) {
							parent0.removeView(item.itemView);
						}
						item.itemView = null;
					}
				} else {
					Log.d(TAG, "item is not folded");
					// Both branches inflate a new detail panel; this one first detaches the old
					// panel with removeFromParent so that it is not left in another row.
					if (item.itemView != null) {
						Log.d(TAG, "detail view is not null");
						item.removeFromParent();
						item.itemView = inflater.inflate(R.layout.timer_list_item_detail_socket, null);
						upperRow.addView(item.itemView);
					} else {
						item.itemView = inflater.inflate(R.layout.timer_list_item_detail_socket, null);
						upperRow.addView(item.itemView);
					}
					TextView countdownText = (TextView) item.itemView.findViewById(R.id.tv_countdown_time);
					TextView tvDesc = (TextView) item.itemView.findViewById(R.id.tv_desc);
					countdownText.setText(item.timeText);
					tvDesc.setText(item.dayText);
					LinearLayout llWeekdays = (LinearLayout) item.itemView.findViewById(R.id.ll_weekdays);
					// The weekday strip is shown only for task type 1 and is hidden for every
					// other type.
					if (item.taskType == 1) {
						llWeekdays.setVisibility(View.VISIBLE);
						TextView[] weekdayViews = {
								(TextView) llWeekdays.findViewById(R.id.tv_mon),
								(TextView) llWeekdays.findViewById(R.id.tv_tue),
								(TextView) llWeekdays.findViewById(R.id.tv_wed),
								(TextView) llWeekdays.findViewById(R.id.tv_thu),
								(TextView) llWeekdays.findViewById(R.id.tv_fri),
								(TextView) llWeekdays.findViewById(R.id.tv_sat),
								(TextView) llWeekdays.findViewById(R.id.tv_sun),
								(TextView) llWeekdays.findViewById(R.id.tv_repeat) };
						tintWeekdays(weekdayViews, item);
					} else {
						llWeekdays.setVisibility(View.GONE);
					}
				}
			}
			return timerItemView;
		}

		/**
		 * Bit i of repeatPattern colors label i red, otherwise black, in the order Mon to Sun
		 * followed by the repeat label. For example, 0b10000001 (129) colors Mon and the repeat
		 * label red. Nothing is colored unless exactly 8 views are passed.
		 */
		private void tintWeekdays(TextView[] weekdayViews, TimerController.CountdownItem item) {
			if (weekdayViews.length == 8) {
				for (int i = 0; i < 8; ++i) {
					if ((item.repeatPattern & (1 << i)) != 0) {
						weekdayViews[i].setTextColor(0xFFFF0000);
					} else {
						weekdayViews[i].setTextColor(0xFF000000);
					}
				}
			}
		}

		/**
		 * Binds a day/night row: the on/off switch, the device name, the wake and sleep times, and
		 * two preset numbers. Unlike buildNormalView, it does not check getItem for null.
		 */
		private View buildDayNightView(final int position, View recycledView, ViewGroup parent) {
			View timerItemView = null;
			if (recycledView == null) {
				timerItemView = inflater.inflate(R.layout.timer_list_day_night, null);
			} else {
				timerItemView = recycledView;
			}
			// Clears any row-level click handler, so only the child widgets react to taps.
			timerItemView.setOnClickListener(null);
			final TimerController.CountdownItem item = (TimerController.CountdownItem) getItem(position);
			item.view = timerItemView;

			Logger.log("getDayNightView", "called with item:" + item + ", pos:" + position);
			SimpleSwitch startStop = (SimpleSwitch) timerItemView.findViewById(R.id.ss_start_stop);
			startStop.setStatus(item.isOn ? 1 : 3);
			// start:stop button
			TimerSwitchListener startStopListener = new TimerSwitchListener(item, this);
			startStop.statusListeners.clear();
			startStop.statusListeners.add(startStopListener);
			// The tag lets the picker listeners find this switch's listener through item.view and
			// ask it to resync.
			startStop.setTag(startStopListener);
			// device name
			TextView tvDeviceName = (TextView) timerItemView.findViewById(R.id.tv_dev_name);
			tvDeviceName.setText(item.deviceName);
			// get up time
			TextView tvGetUp = (TextView) timerItemView.findViewById(R.id.tv_get_up_time);
			// go to sleep time
			TextView tvSleep = (TextView) timerItemView.findViewById(R.id.tv_sleep_time);
			// get up last
			TextView tvGetUpLast = (TextView) timerItemView.findViewById(R.id.tv_get_up_last);
			// sleep last
			TextView tvSleepLast = (TextView) timerItemView.findViewById(R.id.tv_go_to_sleep_last);
			// defaultOnTime and defaultOffTime are seconds of the day, formatted as hours and
			// minutes.
			tvGetUp.setText(TimerController.formatHm(item.defaultOnTime));
			tvSleep.setText(TimerController.formatHm(item.defaultOffTime));

			// One listener class serves both time fields; the field being edited is decided at
			// click time from the tapped view's id.
			tvGetUp.setOnClickListener(new TimePickerListener(item, this));
			tvSleep.setOnClickListener(new TimePickerListener(item, this));
			tvGetUpLast.setOnClickListener(new NumberPickerListener(item, this));
			tvSleepLast.setOnClickListener(new NumberPickerListener(item, this));

			// "%2d" pads to width two with a space, so 5 shows as " 5".
			tvGetUpLast.setText(String.format("%2d", item.onColorPreset));
			tvSleepLast.setText(String.format("%2d", item.offColorPreset));

			return timerItemView;
		}

		/**
		 * Removes only the first item whose currentUtc equals id; nothing happens when no item
		 * matches.
		 */
		void removeItemById(long id) {
			TimerController.CountdownItem target = null;
			Logger.log("zxcv", "adapter trying to remove:" + id);
			for (int i = 0; i < getCount(); i++) {
				TimerController.CountdownItem item = (TimerController.CountdownItem) getItem(i);
				Logger.log("zxcv", "adapter contained an item:" + item.currentUtc);
				if (item.currentUtc == id) {
					target = item;
					break;
				}
			}
			if (target != null) {
				remove(target);
			}
		}

		/**
		 * Static, so listeners can call it; the text is read from CoreData.activity's resources
		 * and shown as "device <name> not connected".
		 */
		public static void showDeviceNotConnected(String deviceName) {
			Resources resources = CoreData.activity.getResources();
			UiHelper.showToast(resources.getString(R.string.device) + " " + deviceName + " " + resources.getString(R.string.not_connected), false);
		}

		/**
		 * Linear search by currentUtc that returns the first match, or null when no item matches.
		 */
		public TimerController.CountdownItem findItemById(long id) {
			TimerController.CountdownItem target = null;
			for (int i = 0; i < getCount(); i++) {
				TimerController.CountdownItem item = (TimerController.CountdownItem) getItem(i);
				if (item.currentUtc == id) {
					target = item;
					break;
				}
			}
			return target;
		}

		/**
		 * Logs every adapter item and then every node in CoreData.timerController.storedTimers; it
		 * changes nothing.
		 */
		public void dumpData(String from) {
			Logger.log("dumpData", "===================start dump===================");
			Logger.log("dumpData", "from:" + from);
			Logger.log("dumpData", ">>>start adapter dump");
			for (int i = 0; i < getCount(); i++) {
				TimerController.CountdownItem item = (TimerController.CountdownItem) getItem(i);
				Logger.log("dumpData", "adapter contained item:" + item);
			}
			Logger.log("dumpData", ">>>end adapter dump");
			Logger.log("dumpData", ">>>start node dump");
			Set<Long> keys = CoreData.timerController.storedTimers.keySet();
			for (Long key : keys) {
				TimerController.TimerNode node = (TimerController.TimerNode) CoreData.timerController.storedTimers.get(key);
				Logger.log("dumpData", "core data node:" + node);
			}
			Logger.log("dumpData", ">>>end node dump");
			Logger.log("dumpData", "===================end dump=====================");
		}

		/**
		 * Any AddMode other than ADD_NORM and ADD_DAYNIGHT leaves resultView null.
		 */
		@Override
		public View getView(int position, View recycledView, ViewGroup parent) {
			View resultView = null;
			switch (viewType) {
				case ADD_NORM:
					resultView = buildNormalView(position, recycledView, parent);
					break;
				case ADD_DAYNIGHT:
					resultView = buildDayNightView(position, recycledView, parent);
					break;
			}
			return resultView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Log.i(TAG, "CountdownAdaper.onItemClick at pos:" + position);
		}

		/**
		 * Toggles whether the item's detail panel is shown. It also writes the new isFolded value
		 * into the node's showDetails field when a node is stored under the item's currentUtc.
		 * Calling notifyDataSetChanged makes buildNormalView add or remove the panel.
		 */
		private class FoldClickListener implements View.OnClickListener {
			private TimerController.CountdownItem item;
			TimerListAdapter adapter;

			public FoldClickListener(TimerListAdapter adapter, TimerController.CountdownItem item) {
				this.item = item;
				this.adapter = adapter;
			}

			@Override
			public void onClick(View v) {
				adapter.dumpData("OnFolderChangedListener");
				item.isFolded = !item.isFolded;
				TimerController.TimerNode node = (TimerController.TimerNode) CoreData.timerController.storedTimers.get(item.currentUtc);
				if (node != null) {
					node.showDetails = item.isFolded;
				}
				adapter.notifyDataSetChanged();
			}
		}

		/**
		 * Switch handler for normal rows. Both status 0 and status 2 post a DeleteTimerTask for
		 * this item when its device is found in the first group; other statuses do nothing.
		 */
		public class ItemSwitchListener extends SimpleSwitch.StatusListener {
			TimerController.CountdownItem item;
			private TimerListAdapter adapter;

			public ItemSwitchListener(TimerListAdapter adapter, TimerController.CountdownItem item) {
				this.item = item;
				this.adapter = adapter;
			}

			@Override
			public void onStatusChanged(int newStatus, int oldStatus, SimpleSwitch view) {
				GroupCtrlItem ctrlItem = CoreData.getFirstGroup().findItem(item.devId);
				switch (newStatus) {
					case 0:
					case 2:
						if (ctrlItem == null) {
							showDeviceNotConnected(item.deviceName);
						} else {
							sendCommand(oldStatus, view, ctrlItem);
						}
						break;
				}
			}

			private void sendCommand(final int oldStatus, final SimpleSwitch view, final GroupCtrlItem temp) {
				// The task targets the slave id of the group control item, not the activity's
				// deviceId.
				TimerController.DeleteTimerTask deleteTask = new TimerController.DeleteTimerTask(temp.getSlave().getId(), item);
				deleteTask.setCallback(new SocketTimerUpdateCallback(this, view, temp, oldStatus));
				TaskPool.getQueue().post(deleteTask);
			}
		}

		/**
		 * Switch handler for day/night rows. Turning on adds two timers in sequence, start then
		 * end; turning off deletes them in the same order. Each step goes through a TaskPool task,
		 * and a result method either posts the next step or rolls back.
		 */
		public class TimerSwitchListener extends SimpleSwitch.StatusListener {
			TimerController.CountdownItem item;
			/**
			 * Both commands use task type 2 and repeatPattern -1 (all bits set). Start uses timer
			 * id 1 with defaultOnTime and onColorPreset; end uses timer id 2 with defaultOffTime
			 * and offColorPreset. The values are copied once in the constructor.
			 */
			private TimerController.CountdownItem startCommand = new TimerController.CountdownItem();
			private TimerController.CountdownItem endCommand = new TimerController.CountdownItem();
			/**
			 * Used only for the timed wait in waitAndSync.
			 */
			Object lock = new Object();

			public TimerSwitchListener(TimerController.CountdownItem item, TimerListAdapter adapter) {
				this.item = item;

				startCommand.timerId = 1;
				startCommand.taskType = 2;
				startCommand.countdownSeconds = item.defaultOnTime;
				startCommand.repeatPattern = -1;
				startCommand.onColorPreset = item.onColorPreset;

				endCommand.timerId = 2;
				endCommand.taskType = 2;
				endCommand.countdownSeconds = item.defaultOffTime;
				endCommand.repeatPattern = -1;
				endCommand.offColorPreset = item.offColorPreset;
			}

			@Override
			public void onStatusChanged(int newStatus, int oldStatus, SimpleSwitch view) {
				Log.d("StateChanged", "new state:" + newStatus + ", old state:" + oldStatus);
				GroupCtrlItem ctrlItem = CoreData.getFirstGroup().findItem(item.devId);

				switch (newStatus) {
					case 0:
						if (ctrlItem == null) {
							showDeviceNotConnected(item.deviceName);
						} else {
							// isOn is flipped before the command is sent; the failure branches of
							// the result methods flip it back.
							item.isOn = !item.isOn;
							sendStartCommand(oldStatus, view, ctrlItem);
						}
						break;
					case 2:
						if (ctrlItem == null) {
							showDeviceNotConnected(item.deviceName);
						} else {
							item.isOn = !item.isOn;
							sendStopCommand(oldStatus, view, ctrlItem);
						}
						break;
				}
			}

			/**
			 * 发送开启定时命令
			 *
			 * @param oldStatus 原始状态
			 * @param view      开关的View
			 * @param ctrlItem  设备控制对象
			 */
			private void sendStartCommand(final int oldStatus, final SimpleSwitch view, final GroupCtrlItem ctrlItem) {
				// This local shadows the field; this.startCommand is the preset command item being
				// sent.
				TimerController.AddTimerTask startCommand = new TimerController.AddTimerTask(ctrlItem.getSlave().getId(), this.startCommand);
				startCommand.setCallback(SocketTimerSwitchCallback.create(this, view, oldStatus, ctrlItem));
				TaskPool.getQueue().post(startCommand);
			}

			/**
			 * On a non-zero code, shows a failure toast, puts the switch back to oldStatus and
			 * undoes the isOn flip. On 0, posts the add of the end timer as the second step.
			 */
			final void onStartResult(SimpleSwitch view, int oldStatus, GroupCtrlItem ctrlItem, int code) {
				if (code != 0) {
					UiHelper.showToast(R.string.alert_update_failed, false);
					view.setStatus(oldStatus);
					item.isOn = !item.isOn;
				} else {
					TimerController.AddTimerTask startCommand = new TimerController.AddTimerTask(ctrlItem.getSlave().getId(), endCommand);
					startCommand.setCallback(SocketTimerSwitchAltCallback.create(this, view, oldStatus, ctrlItem));
					TaskPool.getQueue().post(startCommand);
				}
			}

			/**
			 * Codes 0 and 7 both let the off sequence continue by deleting the end timer; any
			 * other code reverts the switch and isOn and shows a delete failure toast.
			 */
			final void onDeleteResult(SimpleSwitch view, int oldStatus, GroupCtrlItem ctrlItem, int code, TimerController.TimerNode node) {
				if (code == 0 || code == 7) {
					TimerController.DeleteTimerTask deleteCommand = new TimerController.DeleteTimerTask(ctrlItem.getSlave().getId(), endCommand);
					deleteCommand.setCallback(new SocketTimerDeleteCallback(this, view, oldStatus, ctrlItem));
					TaskPool.getQueue().post(deleteCommand);
				} else {
					view.setStatus(oldStatus);
					item.isOn = !item.isOn;
					UiHelper.showToast(R.string.alert_delete_failed, false);
				}
			}

			/**
			 * 发送关闭定时命令
			 *
			 * @param oldStatus 原始状态
			 * @param view      开关的View
			 * @param ctrlItem  设备控制对象
			 */
			private void sendStopCommand(final int oldStatus, final SimpleSwitch view, final GroupCtrlItem ctrlItem) {
				// Turning off starts by deleting the start timer; the end timer is deleted later
				// in onDeleteResult.
				TimerController.DeleteTimerTask deleteStartCommand = new TimerController.DeleteTimerTask(ctrlItem.getSlave().getId(), startCommand);
				deleteStartCommand.setCallback(SocketTimerDeviceCallback.create(this, view, oldStatus, ctrlItem));
				TaskPool.getQueue().post(deleteStartCommand);
			}

			// Removes the timers, waits up to 3 seconds, then adds them again if the switch ended up off.
			final void waitAndSync(final SimpleSwitch view) {
				// Runs the same path as switching off (new status 2 from 1). It then blocks the
				// calling thread for up to 3000 ms, and if the switch is at 3 it runs the
				// switching-on path (0 from 3) so that the device gets the current times.
				onStatusChanged(2, 1, view);
				synchronized (lock) {
					try {
						lock.wait(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (view.getStatus() == 3) {
					onStatusChanged(0, 3, view);
				}
			}

			/**
			 * On success the switch is set to status 1 and both stored nodes for the slave, the on
			 * node and the off node, are marked on. On failure the switch and isOn are restored.
			 */
			final void onStopResult(SimpleSwitch view, int oldStatus, GroupCtrlItem ctrlItem, int code) {
				if (code != 0) {
					UiHelper.showToast(R.string.alert_update_failed, false);
					view.setStatus(oldStatus);
					item.isOn = !item.isOn;
				} else {
					view.setStatus(1);
					UniId id = ctrlItem.getSlave().getId();
					TimerController.TimerNode startNode = CoreData.timerController.findOnNode(id);
					TimerController.TimerNode endNode = CoreData.timerController.findOffNode(id);
					startNode.isOn = true;
					endNode.isOn = true;
					UiHelper.showToast(R.string.alert_update_success, false);
				}
			}

			/**
			 * Hands the resync to the TaskPool queue, so the picker dialogs do not wait for it.
			 */
			public void requestSync(SimpleSwitch view) {
				TaskPool.getQueue().post(SocketTimerSwitchRefreshTask.create(this, view));
			}
		}

		/**
		 * Requires the item's device to be in the first group. Task type 0 opens the countdown
		 * editor and type 1 the alarm editor; both get "dev_id" and "start_with_id" = currentUtc.
		 * Other types only set selectedItem.
		 */
		private class EditClickListener implements View.OnClickListener {
			private TimerController.CountdownItem item;
			private TimerListAdapter adapter;

			public EditClickListener(TimerListAdapter adapter, TimerController.CountdownItem item) {
				this.item = item;
				this.adapter = adapter;
			}

			@Override
			public void onClick(View v) {
				UiHelper.ViewAnimator.playDefault(v).start();
				adapter.dumpData("OnEditClickedListner");
				GroupCtrlItem found = CoreData.getFirstGroup().findItem(item.devId);
				if (found == null) {
					Toast.makeText(CoreData.activity, R.string.alert_device_not_connected, Toast.LENGTH_SHORT).show();
				} else {
					adapter.selectedItem = item;
					switch (item.taskType) {
						case 0: {
							Intent intent = new Intent(CoreData.activity, EditCountdownActivity.class);
							intent.putExtra("dev_id", adapter.deviceId);
							intent.putExtra("start_with_id", item.currentUtc);
							CoreData.activity.startActivity(intent);
						}
						break;

						case 1: {
							Intent intent = new Intent(CoreData.activity, EditAlarmActivity.class);
							intent.putExtra("dev_id", adapter.deviceId);
							intent.putExtra("start_with_id", item.currentUtc);
							CoreData.activity.startActivity(intent);
						}
						break;
					}
				}
			}
		}

		/**
		 * Posts a DeleteTimerTask for the item when its device is connected, otherwise shows a
		 * long toast. The callback gets this listener, which holds both the item and the adapter.
		 */
		class DeleteClickListener implements View.OnClickListener {
			TimerController.CountdownItem item;
			TimerListAdapter adapter;

			public DeleteClickListener(TimerController.CountdownItem item, TimerListAdapter adapter) {
				this.item = item;
				this.adapter = adapter;
			}

			@Override
			public void onClick(View v) {
				GroupCtrlItem foundItem = CoreData.getFirstGroup().findItem(item.devId);
				if (foundItem == null) {
					UiHelper.showToast(R.string.alert_device_not_connected, true);
				} else {
					TimerController.DeleteTimerTask deleteTimerTask = new TimerController.DeleteTimerTask(foundItem.getSlave().getId(), item);
					deleteTimerTask.setCallback(new SocketTimerRemoveCallback(this));
					TaskPool.getQueue().post(deleteTimerTask);
				}
			}
		}

		/**
		 * Edits the wake or sleep time of a day/night item through a dialog. Changes go into the
		 * item while the picker moves. When the dialog closes, notifyIfChanged compares the values
		 * with those saved when it opened.
		 */
		class TimePickerListener implements DialogInterface.OnCancelListener, View.OnClickListener, TimePicker.OnTimeChangedListener {
			private TimerController.CountdownItem item;
			private TimerListAdapter adapter;
			private int targetViewId;
			private long savedWakeTime, savedSleepTime;
			private boolean ignoreFirstChange = false;

			public TimePickerListener(TimerController.CountdownItem item, TimerListAdapter adapter) {
				this.item = item;
				this.adapter = adapter;
			}

			/**
			 * For example, 7:30 gives 7 × 3600 + 30 × 60 = 27000 seconds.
			 */
			private long toSeconds(int hour, int minute) {
				long seconds = 0;
				seconds += hour * 3600 + minute * 60;
				return seconds;
			}

			/**
			 * Resyncs only when the item is on and a time really changed, by asking the
			 * TimerSwitchListener in the row switch's tag.
			 */
			private void notifyIfChanged() {
				if (item.isOn &&
						(item.defaultOnTime != savedWakeTime ||
								item.defaultOffTime != savedSleepTime)) {
					SimpleSwitch statusToggle = (SimpleSwitch) item.view.findViewById(R.id.ss_start_stop);
					Object tag = statusToggle.getTag();
					if (tag != null && tag instanceof TimerSwitchListener) {
						((TimerSwitchListener) tag).requestSync(statusToggle);
					}
				}
			}

			/**
			 * Writes the confirmed time into the field chosen at click time. Cancelling the dialog
			 * then triggers onCancel, so confirming also runs notifyIfChanged.
			 */
			final void onTimePicked(TimePicker timePicker, DialogInterface dialog, int which) {
				timePicker.clearFocus();
				int hour = timePicker.getCurrentHour();
				int minute = timePicker.getCurrentMinute();
				if (targetViewId == R.id.tv_get_up_time) {
					item.defaultOnTime = toSeconds(hour, minute);
				} else if (targetViewId == R.id.tv_sleep_time) {
					item.defaultOffTime = toSeconds(hour, minute);
				}
				Logger.log("lucky", "hour:" + hour + ", minute:" + minute);
				adapter.notifyDataSetChanged();
				dialog.cancel();
			}

			@Override
			public void onCancel(DialogInterface dialog) {
				notifyIfChanged();
			}

			@Override
			public void onClick(View v) {
				// The opening values are kept, so that later edits can be detected on cancel.
				savedWakeTime = item.defaultOnTime;
				savedSleepTime = item.defaultOffTime;
				// The first onTimeChanged after opening is ignored; the listener is attached
				// before the initial hour and minute are set below.
				ignoreFirstChange = false;
				targetViewId = v.getId();
				AlertDialog.Builder builder = new AlertDialog.Builder(CoreData.activity);
				final TimePicker picker = new TimePicker(CoreData.activity);
				picker.setOnTimeChangedListener(this);
				picker.setIs24HourView(true);
				if (targetViewId == R.id.tv_get_up_time) {
					// A stored 0 counts as unset and is replaced with the current second of the
					// day from TimerController.
					if (item.defaultOnTime == 0) {
						item.defaultOnTime = TimerController.secondsOfDay();
					}
				} else if (targetViewId == R.id.tv_sleep_time) {
					if (item.defaultOffTime == 0) {
						item.defaultOffTime = TimerController.secondsOfDay();
					}
				}
				Log.d("zsss", "item:" + item.toString());
				Log.d("zsss", "get up:" + TimerController.formatHm(item.defaultOnTime));
				Log.d("zsss", "sleep:" + TimerController.formatHm(item.defaultOffTime));
				adapter.notifyDataSetChanged();
				if (targetViewId == R.id.tv_get_up_time) {
					if (item.defaultOnTime != 0) {
						// For example, 27000 gives hour 27000 / 3600 = 7 and minute 27000 / 60 %
						// 60 = 30.
						picker.setCurrentHour((int) item.defaultOnTime / 3600);
						picker.setCurrentMinute((int) (item.defaultOnTime / 60 % 60));
					}
				} else if (targetViewId == R.id.tv_sleep_time) {
					if (item.defaultOffTime != 0) {
						picker.setCurrentHour((int) item.defaultOffTime / 3600);
						picker.setCurrentMinute((int) (item.defaultOffTime / 60 % 60));
					}
				}
				builder.setView(picker);
				builder.setPositiveButton(R.string.confirm, SocketTimerTimePickClickListener.create(this, picker));
				AlertDialog timePickerDialog = builder.create();
				timePickerDialog.setOnCancelListener(this);
				timePickerDialog.show();

			}

			@Override
			public void onTimeChanged(final TimePicker view, final int hourOfDay, final int minute) {
				if (!ignoreFirstChange) {
					ignoreFirstChange = true;
				} else {
					// Any time edit expands the item.
					item.isFolded = false;
					if (targetViewId == R.id.tv_get_up_time) {
						item.defaultOnTime = toSeconds(hourOfDay, minute);
					} else if (targetViewId == R.id.tv_sleep_time) {
						item.defaultOffTime = toSeconds(hourOfDay, minute);
					}
					Log.d("zxvf", "set hour:" + hourOfDay + ", set minute" + minute);
					Log.d("zxvf", "item:" + item);
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Edits the wake or sleep preset numbers in the range 3 to 60. Values update live in
		 * onValueChange, and a resync is requested on close only when the item is on and a value
		 * differs from the one saved at open.
		 */
		class NumberPickerListener implements DialogInterface.OnCancelListener, View.OnClickListener, NumberPicker.OnValueChangeListener {
			private TimerController.CountdownItem item;
			private TimerListAdapter adapter;
			private int targetViewId;
			private int savedGetUp;
			private int savedSleep;

			public NumberPickerListener(TimerController.CountdownItem item, TimerListAdapter adapter) {
				this.item = item;
				this.adapter = adapter;
			}

			private void notifyIfChanged() {
				if (item.isOn &&
						(savedGetUp != item.onColorPreset ||
								savedSleep != item.offColorPreset)) {
					SimpleSwitch statusToggle = (SimpleSwitch) item.view.findViewById(R.id.ss_start_stop);
					Object tag = statusToggle.getTag();
					if (tag != null && tag instanceof TimerSwitchListener) {
						((TimerSwitchListener) tag).requestSync(statusToggle);
					}
				}
			}

			/**
			 * Stores the picker's final value for the field chosen at click time; cancelling the
			 * dialog then runs onCancel and its change check.
			 */
			final void onPicked(NumberPicker picker, DialogInterface dialog, int which) {
				picker.clearFocus();
				if (targetViewId == R.id.tv_get_up_last) {
					item.onColorPreset = picker.getValue();
				} else if (targetViewId == R.id.tv_go_to_sleep_last) {
					item.offColorPreset = picker.getValue();
				}
				dialog.cancel();
			}

			@Override
			public void onCancel(DialogInterface dialog) {
				notifyIfChanged();
			}

			@Override
			public void onClick(View v) {
				// The opening values are saved before the picker changes anything, for comparison
				// in notifyIfChanged.
				savedGetUp = item.onColorPreset;
				savedSleep = item.offColorPreset;
				targetViewId = v.getId();
				final NumberPicker picker = new NumberPicker(CoreData.activity);
				picker.setOnValueChangedListener(this);
				picker.setMinValue(3);
				picker.setMaxValue(60);
				if (targetViewId == R.id.tv_get_up_last) {
					picker.setValue(item.onColorPreset);
				} else if (targetViewId == R.id.tv_go_to_sleep_last) {
					picker.setValue(item.offColorPreset);
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(CoreData.activity);
				builder.setView(picker);
				builder.setPositiveButton(R.string.confirm, SocketTimerNumberPickClickListener.create(this, picker));
				AlertDialog numberPickDialog = builder.create();
				numberPickDialog.setOnCancelListener(this);
				numberPickDialog.show();
			}

			@Override
			public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
				if (targetViewId == R.id.tv_get_up_last) {
					item.onColorPreset = newVal;
				} else if (targetViewId == R.id.tv_go_to_sleep_last) {
					item.offColorPreset = newVal;
				}
				adapter.notifyDataSetChanged();
			}
		}
	}
}
