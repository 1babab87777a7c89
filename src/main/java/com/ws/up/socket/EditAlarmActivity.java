package com.ws.up.socket;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ws.sdk.SdkEntry;
import com.ws.sdk.api.DeviceTimer;
import com.ws.sdk.api.TimerType;
import com.ws.up.R;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.devices.slaves.TimerController;
import com.ws.up.ui.activity.BaseActivity;

/**
 * Edits an alarm timer for one device. The launching intent gives the device id and an optional
 * existing timer id; a stored timer's time, repeat pattern and on/off action prefill the fields.
 * The user changes them through a time picker, an on/off dialog, a repeat checkbox and seven day
 * buttons. Save adds a new ALARM timer when no timer id was passed, otherwise it sends an update
 * for that id, packing the repeat state into one byte either way. onCreate fills btns before
 * applyRepeat runs, because applyRepeat and toggleDay index into it.
 */
public class EditAlarmActivity extends BaseActivity{
	
	private static final String TAG=EditAlarmActivity.class.getSimpleName();
	private long devId;
	private BaseDevice dev;
	private long startWithId;
	private int hour,minute;
	private boolean turnOn=false;
	/**
	 * Index i matches bit i of the repeat byte and button btns[i], whose tag is i+1.
	 */
	private boolean[] dayChecked=new boolean[7];
	/**
	 * Bit 7 is the repeat flag and bits 0–6 are the days, loaded from a stored timer in onCreate.
	 */
	private byte repeatByte=0;
	private CheckBox repeatBox;
	private TextView deviceNameView,doView,alarmTimeView;
	private Button btn1,btn2,btn3,btn4,btn5,btn6,btn7;
	private Button [] btns=new Button[7];
	
	/**
	 * For example, 0x85 checks the repeat box and selects days 0 and 2.
	 */
	private void applyRepeat(byte repeat) {
		if((repeat&0x80)!=0) {
			repeatBox.setChecked(true);
		} else {
			repeatBox.setChecked(false);
		}
		for(int i=0;i<7;i++) {
			dayChecked[i]=((repeat&(1<<i))!=0);
			if(dayChecked[i]) {
				btns[i].setBackgroundResource(R.drawable.wd_bg_selected);
				btns[i].setTextColor(getResources().getColor(R.color.textColorWhite));
			} else {
				btns[i].setBackgroundResource(R.drawable.wd_bg);
				btns[i].setTextColor(getResources().getColor(R.color.textColor));
			}
		}
	}
	
	private TimePicker timePicker;
	
	void onDoTypeSelected(DialogInterface dialog, int which) {
		switch(which) {
		case 0:
			turnOn=true;
			break;
		case 1:
			turnOn=false;
			break;
		}
		updateDoText();
	}
	
	void toggleDay(View view) {
		// Tags run from 1 to 7, so subtracting one gives the index into dayChecked and btns.
		int daySel=((Integer)view.getTag()).intValue();
		dayChecked[daySel-1]=!dayChecked[daySel-1];
		if(dayChecked[daySel-1]) {
			view.setBackgroundResource(R.drawable.wd_bg_selected);
			btns[daySel-1].setTextColor(getResources().getColor(R.color.textColorWhite));
		} else {
			view.setBackgroundResource(R.drawable.wd_bg);
			btns[daySel-1].setTextColor(getResources().getColor(R.color.textColor));
		}
	}
	
	/**
	 * Fires on every wheel change, so the fields and the label follow the picker with no confirm
	 * button.
	 */
	void onTimeSet(TimePicker view,int hour,int minute) {
		this.hour=hour;
		this.minute=minute;
		updateTimeText();
	}
	private void onDoClick(View v) {
		showDoDialog();
	}
	final void onRepeatClick(View v) {
		repeatBox.toggle();
	}
	final void onTimeClick(View v) {
		showTimePicker();
	}
	final void onSaveClick(View v) {
		save();
	}
	final void onBackClick(View v) {
		finish();
	}
	private void updateTimeText() {
		alarmTimeView.setText(String.format("%02d:%02d", hour,minute));
	}
	private void showTimePicker() {
		timePicker=new TimePicker(this);
		timePicker.setOnTimeChangedListener(this::onTimeSet);
		timePicker.setIs24HourView(true);
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setView(timePicker);
		builder.create().show();
	}
	private void updateDoText() {
		if(turnOn) {
			doView.setText(R.string.turn_on);
		} else {
			doView.setText(R.string.turn_off);
		}
	}
	private void showDoDialog() {
		String [] items=new String[] {getString(R.string.turn_on),getString(R.string.turn_off)};
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setItems(items, this::onDoTypeSelected);
		builder.create().show();
	}
	/**
	 * With repeat checked and days 0 and 2 selected this gives 0x80|0x01|0x04 = 0x85. The byte is
	 * then negative as a Java byte, but %02X logs it as 85.
	 */
	private byte packRepeatByte() {
		byte rst=0;
		if(repeatBox.isChecked()) rst|=(1<<7);
		for(int i=0;i<dayChecked.length;i++) {
			if(dayChecked[i]) rst|=(1<<i);
		}
		Log.i(TAG,"repeat byte: "+String.format("%02X", rst));
		return rst;
	}
	private void save() {
		// An id of 0 is the default when the intent carried no timer id, meaning a new alarm.
		if(startWithId==0) {
			addAlarm();
		} else {
			updateAlarm();
		}
	}
	private void addAlarm() {
		DeviceTimer tim=new DeviceTimer();
		tim.taskName=(turnOn?getString(R.string.turn_on):getString(R.string.turn_off));
		tim.timerStr=String.format("%02d:%02d", hour,minute);
		tim.deviceId=new UniId(devId);
		// task codes for turning on / off
		tim.timerTask=(turnOn?458759:458752);
		tim.timerType=TimerType.ALARM;
		tim.clockHour=hour;
		tim.clockMinute=minute;
		tim.repeat=packRepeatByte();
		SdkEntry.getDeviceApi().getTimers().addTimer(tim, new UpdateResultCallback(this));
	}
	private void updateAlarm() {
		// Sends the same fields as addAlarm, positionally, for the existing timer id, with a
		// different result callback.
		SdkEntry.getDeviceApi().getTimers().sendCommand(this.startWithId, this.hour, this.minute, packRepeatByte(), 
				(turnOn?458759:458752),
				(turnOn?getString(R.string.turn_on):getString(R.string.turn_off)), 
				String.format("%02d:%02d", hour,minute),new UpdateResultCallbackAlt(this));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_alarm);
		findViewById(R.id.ivBack).setOnClickListener(this::onBackClick);
		findViewById(R.id.btnSave).setOnClickListener(this::onSaveClick);
		repeatBox=(CheckBox)findViewById(R.id.cbRepeat);
		deviceNameView=(TextView)findViewById(R.id.tvDeviceName);
		doView=(TextView)findViewById(R.id.tvDo);
		Intent intent=this.getIntent();
		this.devId=intent.getLongExtra("dev_id", 0);
		// getLongExtra returns 0 when the extra is missing, so no device is looked up then.
		if(devId!=0) {
			UniId id=new UniId(devId);
			this.dev=CoreData.getInstance().idManager.getDevice(id);
			// The device may no longer be known to the id manager, so dev can be null.
			if(dev!=null) {
				this.deviceNameView.setText(dev.getName());
			}
		}
		startWithId=intent.getLongExtra("start_with_id", 0);
		if(startWithId!=0) {
			// When no stored timer has this id, the fields keep their defaults: 00:00, turn off,
			// no repeat.
			TimerController.TimerNode node=(TimerController.TimerNode)CoreData.timerController.storedTimers.get(startWithId);
			if(node!=null) {
				repeatByte=node.repeatPattern;
				// alarmTime is in seconds; 27000 gives hour 7 and minute 30, shown as 07:30.
				hour=(int)(node.alarmTime/3600);
				minute=(int) ((node.alarmTime%3600)/60);
				// A stored taskId of 0 is read as the turn-on action.
				turnOn=(node.taskId==0);
			}
		}
		findViewById(R.id.rlAlarmTime).setOnClickListener(this::onTimeClick);
		findViewById(R.id.rlDo).setOnClickListener(this::onDoClick);
		alarmTimeView=(TextView)findViewById(R.id.tvAlarmTime);
		btn1=(Button)findViewById(R.id.btn1);
		btn2=(Button)findViewById(R.id.btn2);
		btn3=(Button)findViewById(R.id.btn3);
		btn4=(Button)findViewById(R.id.btn4);
		btn5=(Button)findViewById(R.id.btn5);
		btn6=(Button)findViewById(R.id.btn6);
		btn7=(Button)findViewById(R.id.btn7);
		btn1.setTag(1);
		btn2.setTag(2);
		btn3.setTag(3);
		btn4.setTag(4);
		btn5.setTag(5);
		btn6.setTag(6);
		btn7.setTag(7);
		btn1.setOnClickListener(this::toggleDay);
		btn2.setOnClickListener(this::toggleDay);
		btn3.setOnClickListener(this::toggleDay);
		btn4.setOnClickListener(this::toggleDay);
		btn5.setOnClickListener(this::toggleDay);
		btn6.setOnClickListener(this::toggleDay);
		btn7.setOnClickListener(this::toggleDay);
		btns[0]=btn1;
		btns[1]=btn2;
		btns[2]=btn3;
		btns[3]=btn4;
		btns[4]=btn5;
		btns[5]=btn6;
		btns[6]=btn7;
		// Shows the values loaded above; btns is already filled here, which applyRepeat needs.
		updateTimeText();
		updateDoText();
		applyRepeat(repeatByte);
	}

}
