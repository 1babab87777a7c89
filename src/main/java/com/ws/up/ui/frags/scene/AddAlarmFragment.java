/*
 * Lets the user create or edit a daily alarm task (a name, a time of day in hours, minutes and
 * seconds, one connected device, an action from the timer_tasks array and weekday repeat flags)
 * and returns it to the host activity as a result intent. onCreateView binds the views, fills both
 * spinners through loadDevices, then restores an edited task through loadFromIntent. The byte
 * repeatDays is shared by the day clicks, the repeat checkbox and the colour updater: bits 0 to 5
 * are Monday to Saturday, bit 6 is Sunday and bit 7 is weekly repeat. Spinner callbacks keep
 * selectedItem and taskId, which validateInput reads before saveAndReturn builds the result.
 */
package com.ws.up.ui.frags.scene;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ws.up.R;
import com.ws.up.base.comm.CommChannel;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.devices.slaves.TimerController;
import com.ws.up.frame.group.GroupCtrlItem;
import com.ws.utils.TaskPool;

import java.util.ArrayList;

public class AddAlarmFragment extends Fragment
        implements View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

    private static final String TAG = AddAlarmFragment.class.getSimpleName();

    /**
     * Each day label is coloured by updateDayColors from its repeatDays bit, and toggled by
     * onClick.
     */
    private TextView sunView, monView, tueView, wedView, thuView, friView, satView;

    private TextView cancelView;
    private TextView addView;

    private EditText taskNameEdit;

    private CheckBox repeatCheckBox;

    /**
     * Package-private so SpinnerSelectTask can set both spinners after its delay.
     */
    Spinner deviceSpinner ;
    Spinner actionSpinner;

    /**
     * Zero means a new task; a nonzero value from the launching intent means an existing task is
     * being edited, and it is echoed back unchanged in the result.
     */
    private long startWithId = 0;
    /**
     * Set only through selectDevice when the device spinner reports a position, so it stays null
     * until then.
     */
    private GroupCtrlItem selectedItem = null;

    /**
     * Holds the accepted GroupCtrlItems in the same order as the device spinner's names, so a
     * spinner position indexes this list directly.
     */
    private ArrayList       deviceItems = new ArrayList();
    private String          taskName = null;
    /**
     * Position chosen in the action spinner; -1 until a selection is reported. Package-private
     * because SpinnerSelectTask copies it when constructed.
     */
    int                     taskId = -1;
    private byte            repeatDays = 0;
    /**
     * Seconds since midnight, split and joined by showTime and validateInput.
     */
    private long            taskTime = 0;

    private EditText hrawEdit;
    private EditText mrawEdit;
    private EditText srawEdit;

    /**
     * Must run after loadDevices, because the saved device is searched for in deviceItems; when
     * that list is empty the saved values are read into fields but nothing is shown.
     */
    private void loadFromIntent() {
        boolean sn_found = false;
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            startWithId = intent.getLongExtra("start_with_id", 0L);
            if (startWithId != 0L) {
                taskName = intent.getStringExtra("task_name");
                taskTime = intent.getLongExtra("task_time", 0L);
                taskId = intent.getIntExtra("task_id", 0);
                byte[] devBytes = intent.getByteArrayExtra("task_dev");
                repeatDays = intent.getByteExtra("task_rep", (byte) 0);
                UniId addr = new UniId(devBytes);
                if (!deviceItems.isEmpty()) {
                    int sn;
                    // Linear search by slave id; on a match the loop breaks with sn holding the
                    // spinner position to restore.
                    for (sn = 0; sn < deviceItems.size(); sn++) {
                        if (((GroupCtrlItem)deviceItems.get(sn)).getSlave()
                                .getId().equals(addr)) {
                            sn_found = true;
                            break;
                        }
                    }
                    // Device not among the connected ones: time and days are restored, but the
                    // name, the button text and the spinners are not.
                    if (!sn_found) {
                        Toast.makeText(getActivity(), R.string.alert_device_not_connected,
                                Toast.LENGTH_LONG).show();
                        showTime(taskTime);
                        updateRepeatCheckBox();
                        updateDayColors();
                    } else {

                        showTime(taskTime);
                        updateRepeatCheckBox();
                        updateDayColors();

                        taskNameEdit.setText(taskName);
                        addView.setText(R.string.update);
                        // The spinners are set after a delay, on the UI thread. SpinnerSelectTask
                        // keeps the restored taskId, which the spinners' first reports overwrite.
                        deviceSpinner.postDelayed(new SpinnerSelectTask(this, sn), 1000);
                    }
                }
            }
        }
    }

    /**
     * Paints each day red when its bit is set and black otherwise; for example repeatDays 0x41
     * (bits 0 and 6) turns Monday and Sunday red.
     */
    private void updateDayColors() {
        if ((repeatDays & (1 << 0)) != 0)
            monView.setTextColor(Color.RED);
        else
            monView.setTextColor(Color.BLACK);

        if ((repeatDays & (1 << 1)) != 0)
            tueView.setTextColor(Color.RED);
        else
            tueView.setTextColor(Color.BLACK);

        if ((repeatDays & (1 << 2)) != 0)
            wedView.setTextColor(Color.RED);
        else
            wedView.setTextColor(Color.BLACK);

        if ((repeatDays & (1 << 3)) != 0)
            thuView.setTextColor(Color.RED);
        else
            thuView.setTextColor(Color.BLACK);

        if ((repeatDays & (1 << 4)) != 0)
            friView.setTextColor(Color.RED);
        else
            friView.setTextColor(Color.BLACK);

        if ((repeatDays & (1 << 5)) != 0)
            satView.setTextColor(Color.RED);
        else
            satView.setTextColor(Color.BLACK);

        if ((repeatDays & (1 << 6)) != 0)    //  RED is Selected
            sunView.setTextColor(Color.RED);
        else
            sunView.setTextColor(Color.BLACK);
    }

    /**
     * Mirrors bit 7 into the checkbox; the checkbox listener then writes the same bit back, so the
     * mask does not change.
     */
    private void updateRepeatCheckBox() {
        if ((repeatDays & (1 << 7)) != 0) {
            repeatCheckBox.setChecked(true);
        } else {
            repeatCheckBox.setChecked(false);
        }
    }

    /**
     * Rebuilds deviceItems and the device name list, skipping items with no slave, no comm address
     * or a slave type above 3, and keeping only those whose connection channel exists with state
     * 4.
     */
    private void loadDevices() {
        deviceItems.clear();
        ArrayList<String> deviceNames = new ArrayList<String>();

        ArrayList<GroupCtrlItem> items = CoreData.getFirstGroup().getItems();
        for (GroupCtrlItem item : items) {
            //  Validate device for Type & connection STUFF:
            if (null == item.getSlave() || null == item.getSlave().getCommAddr() || (item.getSlave().getSlaveType() > 3)) {
                continue;
            }

            // The channel is looked up by the slave's comm address; a null result means the device
            // is left out.
            CommChannel ch = CoreData.getInstance().connManager.getConnectionInfo(item.getSlave().getCommAddr());
            if ((null != ch) && ch.getState() == 4) {

                deviceItems.add(item);
                deviceNames.add(item.getSlave().getName());
            }
        }

        // With no matching devices, the device spinner gets an empty adapter.
        deviceSpinner.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, deviceNames));
        if (deviceNames.size() <= 0) {
            Toast.makeText(getActivity(), R.string.no_connected_bulb, Toast.LENGTH_SHORT).show();
        }

        // The action list comes from the timer_tasks array resource; the chosen position is stored
        // as taskId.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.timer_tasks, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        actionSpinner.setAdapter(adapter);
    }

    /**
     * Changes only bit 7 and keeps the day bits; for example 0x05 checked becomes 0x85, and
     * unchecked goes back to 0x05.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            repeatDays |= 1<<7;
        } else {
            repeatDays &= ~(1<<7);
        }
    }

    /**
     * Day labels flip their own bit with XOR, so two taps restore the old state; for example
     * Sunday moves repeatDays from 0 to 0x40 and back to 0.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_sun) {
            //  Toggle this day's repeat bit:
            repeatDays ^= (1<<6);
            updateDayColors();
        } else if (id == R.id.tv_mon) {
            repeatDays ^= (1<<0);
            updateDayColors();
        } else if (id == R.id.tv_tue) {
            repeatDays ^= (1<<1);
            updateDayColors();
        } else if (id == R.id.tv_wed) {
            repeatDays ^= (1<<2);
            updateDayColors();
        } else if (id == R.id.tv_thu) {
            repeatDays ^= (1<<3);
            updateDayColors();
        } else if (id == R.id.tv_fri) {
            repeatDays ^= (1<<4);
            updateDayColors();
        } else if (id == R.id.tv_sat) {
            repeatDays ^= (1<<5);
            updateDayColors();
        } else if (id == R.id.tv_cancle_op) {
            cancel();
        } else if (id == R.id.tv_add_op) {
            saveAndReturn();
        }
    }

    /**
     * Checks in order: a non-empty name, a selected device with a valid id, taskId of at least 0,
     * then builds taskTime from the fields. It returns true only when all pass, and as a side
     * effect stores taskName and taskTime.
     */
    private boolean validateInput() {
        boolean result = false;
        taskName = taskNameEdit.getText().toString();
        if ((null == taskName) || (taskName.length() < 1)) {
            Toast.makeText(getActivity(), R.string.alert_please_input_taskname,
                    Toast.LENGTH_SHORT).show();
        } else if (selectedItem != null) {
            UniId addr = selectedItem.getSlave().getId();

            if ((addr != null) && addr.isValid()) {

                // This case is only logged; the user sees no toast.
                if(taskId < 0) {
                    Log.e(TAG, "task id is smaller than zero!");
                } else {
                    // Empty fields count as zero; for example hours 7, minutes 30 and empty
                    // seconds give 7*3600 + 30*60 + 0 = 27000.
                    String hstr = textOrZero(hrawEdit.getText().toString())
                            , mstr = textOrZero(mrawEdit.getText().toString())
                            , sstr = textOrZero(srawEdit.getText().toString());

                    long h = Long.parseLong(hstr);
                    long m = Long.parseLong(mstr);
                    long s = Long.parseLong(sstr);
                    taskTime = s + m * 60 + h * 3600;
                    result = true;
                }
            } else {
                Log.e(TAG, "device selected!, but no address?");
                Toast.makeText(getActivity(), R.string.alert_please_select_a_device,
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Log.e(TAG, "no device selected!?");
            Toast.makeText(getActivity(), R.string.alert_please_select_a_device,
                    Toast.LENGTH_SHORT).show();
        }

        return result;
    }

    /**
     * Writes the same extra keys that loadFromIntent reads, so the result can reopen this editor.
     * -1 and 0 are the Activity RESULT_OK and RESULT_CANCELED codes.
     */
    private void saveAndReturn() {
        if (validateInput()) {

            Intent intent = new Intent();
            intent.putExtra("task_name", taskName);
            intent.putExtra("task_time", taskTime);
            intent.putExtra("task_id", taskId);
            intent.putExtra("task_dev", selectedItem.getSlave().getId().getBytes());
            // Passed as a byte so it matches getByteExtra on the way back in.
            intent.putExtra("task_rep", repeatDays);
            intent.putExtra("start_with_id", startWithId);

            getActivity().setResult(-1, intent);
            getActivity().finish();
        }
    }

    private void cancel() {
        getActivity().setResult(0);
        getActivity().finish();
    }

    /**
     * Turns an empty field into "0" so that Long.parseLong does not throw on it.
     */
    private String textOrZero(String dat) {
        if ((null == dat) || (dat.length() < 1)) {
            return "0";
        } else {
            return dat;
        }
    }

    /**
     * Splits seconds into the three fields; for example 27045 gives 7 hours, 30 minutes and 45
     * seconds. Hours are not wrapped at 24.
     */
    private void showTime(long timeSeconds) {
        long s = timeSeconds % 60;
        long m = (timeSeconds / 60) % 60;
        long h = timeSeconds / 3600;
        hrawEdit.setText("" + h);
        mrawEdit.setText("" + m);
        srawEdit.setText("" + s);
    }

    private void setTaskId(int id) {
        taskId = id;
    }

    /**
     * The position must be valid in deviceItems; the get throws otherwise.
     */
    private void selectDevice(int id) {
        selectedItem = (GroupCtrlItem)deviceItems.get(id);
        Log.d(TAG, selectedItem.getSlave().getCommAddr().toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_timer_add_alarm, null);

        taskNameEdit = (EditText) view.findViewById(R.id.edt_alarm_task_name);
        deviceSpinner = (Spinner)view.findViewById(R.id.sp_device_list);
        actionSpinner = (Spinner)view.findViewById(R.id.sp_action_list);

        sunView = (TextView) view.findViewById(R.id.tv_sun);
        monView = (TextView) view.findViewById(R.id.tv_mon);
        tueView = (TextView) view.findViewById(R.id.tv_tue);
        wedView = (TextView) view.findViewById(R.id.tv_wed);
        thuView = (TextView) view.findViewById(R.id.tv_thu);
        friView = (TextView) view.findViewById(R.id.tv_fri);
        satView = (TextView) view.findViewById(R.id.tv_sat);

        cancelView = (TextView) view.findViewById(R.id.tv_cancle_op);
        addView = (TextView) view.findViewById(R.id.tv_add_op);

        repeatCheckBox = (CheckBox) view.findViewById(R.id.cb_reapeat_everyweek);
        hrawEdit = (EditText) view.findViewById(R.id.edt_hour);
        mrawEdit = (EditText) view.findViewById(R.id.edt_minute);
        srawEdit = (EditText) view.findViewById(R.id.edt_second);

        // Filters from AddCountdownFragment reject any keystroke whose resulting text falls
        // outside 0 to 23 for hours or 0 to 59 for minutes and seconds.
        hrawEdit.setFilters(new InputFilter[] { new AddCountdownFragment.RangeInputFilter(0, 23)});
        mrawEdit.setFilters(new InputFilter[] { new AddCountdownFragment.RangeInputFilter(0, 59)});
        srawEdit.setFilters(new InputFilter[] { new AddCountdownFragment.RangeInputFilter(0, 59)});

        deviceSpinner.setOnItemSelectedListener(this);
        actionSpinner.setOnItemSelectedListener(this);

        sunView.setOnClickListener(this);
        monView.setOnClickListener(this);
        tueView.setOnClickListener(this);
        wedView.setOnClickListener(this);
        thuView.setOnClickListener(this);
        friView.setOnClickListener(this);
        satView.setOnClickListener(this);

        cancelView.setOnClickListener(this);
        addView.setOnClickListener(this);
        repeatCheckBox.setOnCheckedChangeListener(this);


        // Order matters: loadFromIntent searches the deviceItems list that loadDevices has just
        // filled.
        loadDevices();
        loadFromIntent();

        //  Initialize editor GUI if required:
        if (startWithId == 0L) {
            taskTime = TimerController.secondsOfDay();
            showTime(taskTime);
        }

        return view;
    }

    /**
     * Reloads the device list, which may have changed while paused, then tries to restore the
     * earlier device and action. Both are captured first, because resetting the adapters can make
     * the spinners report new positions.
     */
    @Override
    public void onResume() {
        super.onResume();
        GroupCtrlItem lastItem = selectedItem;
        int lastAction = taskId;
        loadDevices();
        // Returns -1 when the earlier device is no longer listed; the spinner then keeps its
        // default position.
        int devPos = deviceItems.indexOf(lastItem);
        if (devPos >= 0) {
            deviceSpinner.setSelection(devPos);
        }
        if (lastAction >= 0) {
            actionSpinner.setSelection(lastAction);
        }
    }

    /**
     * Sends the callback to the right setter by spinner id; both spinners share this listener.
     */
    @Override
    public void onItemSelected(AdapterView adapterView, View view, int pos, long id) {
        int spinnerId = adapterView.getId();
        if (spinnerId == R.id.sp_device_list) {
            selectDevice(pos);
        } else if (spinnerId == R.id.sp_action_list) {
            setTaskId(pos);
        }
    }

    public void onNothingSelected(AdapterView adapterView) {
    }
}
