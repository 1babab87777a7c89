/*
 * Edits a countdown timer for one device. The launching intent gives the device id and an optional
 * existing timer id; when that timer is stored, its duration and on/off action prefill hours,
 * minutes, seconds and the label. A custom hour-minute-second picker and an on/off dialog change
 * these fields. Save either adds a COUNTDOWN timer with the total seconds or sends an update for
 * the existing id.
 */
package com.ws.up.socket;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ws.sdk.SdkEntry;
import com.ws.sdk.api.DeviceTimer;
import com.ws.sdk.api.TimerType;
import com.ws.up.R;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.devices.slaves.TimerController;
import com.ws.up.ui.activity.BaseActivity;
import com.ws.up.ui.view.TimePicker;
import com.ws.up.ui.view.TimePickerDialog;

public class EditCountdownActivity extends BaseActivity {

	private TimePickerDialog timePickerDialog;
	private long startWithId=0, devId;
	private int seconds=0;
	private int minutes=0;
	private int hours=0;
	private TextView doView,timeView;
	private boolean turnOn=false;
	private String doLabel;
	private BaseDevice dev;
	
	/**
	 * Clears the reference once the picker closes, so a closed dialog is not held.
	 */
	void onDialogDismissed(DialogInterface dialog) {
		timePickerDialog=null;
	}
	private void onSaveClick(View v) {
		save();
	}
	final void onTimeSet(TimePicker view,int hour,int minute,int second) {
		this.hours=hour;
		this.minutes=minute;
		this.seconds=second;
		updateTimeText();
	}
	
	/**
	 * The shown items are passed in so the saved label is exactly the text the user picked.
	 */
	void onDoSelected(String [] items,DialogInterface dialog, int which) {
		switch(which) {
		case 0:
			turnOn=true;
			doLabel=items[0];
			break;
		case 1:
			turnOn=false;
			doLabel=items[1];
			break;
		}
		doView.setText(doLabel);
	}
	private void onDoClick(View v) {
		showDoDialog();
	}
	final void onTimeClick(View v) {
		showTimePicker();
	}
	final void onBackClick(View v) {
		finish();
	}
	private void updateTimeText() {
		timeView.setText(String.format("%02d:%02d:%02d", hours,minutes,seconds));
	}
	private void showTimePicker() {
		// The picker always opens at 0:0:0 in 24-hour mode, not at the current duration.
		timePickerDialog=new TimePickerDialog(this,this::onTimeSet,0,0,0,true);
		timePickerDialog.setOnDismissListener(this::onDialogDismissed);
		timePickerDialog.show();
	}
	private void showDoDialog() {
		String [] items=new String[] {getString(R.string.turn_on),getString(R.string.turn_off)};

		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setItems(items, (dialog, which) -> onDoSelected(items, dialog, which));
		builder.create().show();
	}
	/**
	 * For example, 1 h 2 min 3 s gives 3600+120+3 = 3723, computed in int and widened to long.
	 */
	private long getTotalSeconds() {
		return hours*3600+minutes*60+seconds;
	}
	private void save() {
		if(startWithId==0) {
			create();
		} else {
			update();
		}
	}
	private void create() {
		DeviceTimer tim=new DeviceTimer();
		// The on/off label doubles as the timer's task name.
		tim.taskName=(doLabel);
		tim.timerStr=String.format("%02d:%02d:%02d", hours,minutes,seconds);
		tim.deviceId=new UniId(devId);
		// task codes for turning on / off
		tim.timerTask=(turnOn?458759:458752);
		tim.timerType=TimerType.COUNTDOWN;
		tim.countDown=(int) getTotalSeconds();	
		SdkEntry.getDeviceApi().getTimers().addTimer(tim, new EditCountdownResultCallback(this));
	}
	private void update() {
		SdkEntry.getDeviceApi().getTimers().sendCommand(this.startWithId, (int) getTotalSeconds(), 
				(turnOn?458759:458752),
				doLabel,
				String.format("%02d:%02d:%02d", hours,minutes,seconds),
				new SocketResultCallback(this));
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_countdown);
		findViewById(R.id.ivBack).setOnClickListener(this::onBackClick);
		findViewById(R.id.rlCountdownTime).setOnClickListener(this::onTimeClick);
		findViewById(R.id.rlDo).setOnClickListener(this::onDoClick);
		findViewById(R.id.btnSave).setOnClickListener(this::onSaveClick);
		doView=(TextView)findViewById(R.id.tvCountdownDo);
		timeView=(TextView)findViewById(R.id.tvCountdownTime);
		Intent intent=this.getIntent();
		this.devId=intent.getLongExtra("dev_id", 0);
		if(devId!=0) {
			TextView deviceNameView=(TextView)findViewById(R.id.tvDeviceName);
			UniId id=new UniId(devId);
			this.dev=CoreData.getInstance().idManager.getDevice(id);
			if(dev!=null) {
				deviceNameView.setText(dev.getName());
			}
		}
		startWithId=intent.getLongExtra("start_with_id", 0);
		// This default label matches turnOn starting as false, so a new countdown shows turn off.
		this.doLabel=getString(R.string.turn_off);
		if(startWithId!=0) {
			TimerController.TimerNode node=(TimerController.TimerNode)CoreData.timerController.storedTimers.get(startWithId);
			// The duration and the action (preset 0 = on) are read from the stored timer.
			if(node!=null) {
				turnOn=(node.taskId==0);
				doLabel=getString(turnOn?R.string.turn_on:R.string.turn_off);
				// Stored seconds are split back into parts; 3723 gives 1 hour, 2 minutes and 3
				// seconds.
				hours=(int)(node.alarmTime/3600);
				minutes=(int) ((node.alarmTime%3600)/60);
				seconds=(int) (node.alarmTime%60);
			}
		}
		doView.setText(doLabel);
		updateTimeText();
	}

}
