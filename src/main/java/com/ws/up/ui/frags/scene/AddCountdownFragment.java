/*
 * Lets the user create or edit a countdown task (a name, a duration in hours, minutes and seconds,
 * one connected device and an action from the timer_tasks array) and returns it as a result
 * intent. onCreateView binds the views and calls loadFromIntent, which either loads devices
 * straight away or restores a saved task, resolves its device through idManager to a group item
 * and then loads devices with the saved action position. When editing, loadDevices queues a
 * SelectionPoster that sets both spinners 1.5 seconds later on the UI thread. Spinner callbacks
 * keep selectedItem and actionPos, which validateInput checks.
 */
package com.ws.up.ui.frags.scene;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ws.up.R;
import com.ws.up.base.comm.CommChannel;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.group.GroupCtrlItem;
import com.ws.utils.TaskPool;

import java.util.ArrayList;

public class AddCountdownFragment extends Fragment
        implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    final static String TAG = AddCountdownFragment.class.getSimpleName();

	private EditText taskNameEdit;

	private TextView cancelView;
	private TextView addView;

    /**
     * Package-private so SelectionApplier can set the spinners.
     */
    Spinner deviceSpinner ;
    Spinner actionSpinner;

    /**
     * Zero means a new task; a nonzero value marks an edit and is returned unchanged in the
     * result.
     */
    private long startWithId = 0;
    /**
     * Same order as the device spinner's names, so a spinner position indexes this list.
     */
    private ArrayList deviceItems = new ArrayList();
    private String  taskName = null;
    private long taskTime = 0;
    /**
     * Package-private because SelectionPoster copies it when constructed, to find the device by
     * name.
     */
    GroupCtrlItem selectedItem = null;
    /**
     * Action spinner position, -1 until one is reported or restored from the intent.
     */
    private int     actionPos = -1;

	private EditText hourEdit;
	private EditText minuteEdit;
	private EditText secondEdit;

	/**
	 * Field texts from the last validation, with empty fields already replaced by "0".
	 */
	private String hoursText;
	private String minutesText;
	private String secondsText;

    /**
     * When editing, the saved device is resolved through idManager and then through its comm
     * address to a group item; if it cannot be found, loadDevices is not called and the spinners
     * get no adapters.
     */
    private void loadFromIntent() {
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            startWithId = intent.getLongExtra("start_with_id", 0L);

            if (startWithId == 0L) {
                Log.d(TAG, "start without id");
                loadDevices(0);
            } else {
                taskName = intent.getStringExtra("task_name");
                taskTime = intent.getLongExtra("task_time", 0);
                // Missing extra defaults to action position 0.
                actionPos = intent.getIntExtra("task_id", 0);
                byte[] devByte = intent.getByteArrayExtra("task_dev");

                showTime(taskTime);
                taskNameEdit.setText(taskName);
                UniId addr = new UniId(devByte);
                BaseDevice device = CoreData.getInstance().idManager.getDevice(addr);

                if (null == device) {
                    Log.e(TAG, "not find device:" + addr);
                } else {
                    selectedItem = CoreData.getFirstGroup().findItemByAddress(device.getCommAddr().toString());

                    loadDevices(actionPos);
                    addView.setText(R.string.update);
                }
            }
        }
    }

    /**
     * Checks in order: a non-empty name, a duration above zero, a selected device and an action
     * position of at least 0. For example 0 h, 1 m, 30 s gives 90 and passes the time check, while
     * all-empty fields give 0 and show the zero-time toast.
     */
    private boolean validateInput() {
        boolean result = false;

        taskName = taskNameEdit.getText().toString();
        Log.d(TAG, "task name:" + taskName);

        if ((null == taskName) || (taskName.length() < 1)) {
            Toast.makeText(getActivity(), R.string.alert_please_input_taskname,
                    Toast.LENGTH_SHORT).show();
        } else {
            hoursText = textOrZero(hourEdit.getText().toString());
            minutesText = textOrZero(minuteEdit.getText().toString());
            secondsText = textOrZero(secondEdit.getText().toString());

            long h = Long.parseLong(hoursText);
            long m = Long.parseLong(minutesText);
            long s = Long.parseLong(secondsText);

            taskTime = (h * 3600) + (m * 60) + s;

            if (taskTime <= 0) {
                Log.d(TAG, "h:" + h + ",m:" + m + ",s:" + s);
                Toast.makeText(getActivity(), R.string.alert_time_is_zero, Toast.LENGTH_SHORT).show();
            } else {
                Log.d(TAG, "count down time:" + taskTime);

                if (selectedItem == null) {
                    Toast.makeText(getActivity(), R.string.alert_please_select_a_device,
                            Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "no dev selected!");
                } else if(actionPos < 0) {
                    Log.e(TAG, "task id is smaller than zero!");
                } else {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Writes the keys that loadFromIntent reads; -1 is RESULT_OK.
     */
    private void saveAndReturn() {
        if (validateInput()) {
            Intent intent = new Intent();
            intent.putExtra("start_with_id", startWithId);
            intent.putExtra("task_name", taskName);
            intent.putExtra("task_time", taskTime);
            intent.putExtra("task_id", actionPos);
            intent.putExtra("task_dev", selectedItem.getSlave().getId().getBytes());

            getActivity().setResult(-1, intent);
            getActivity().finish();
        }
    }

    private void cancel() {
        getActivity().setResult(0);
        getActivity().finish();
    }

    private String textOrZero(String dat) {
        if ((null == dat) || (dat.length() < 1)) {
            return "0";
        } else {
            return dat;
        }
    }

    /**
     * For example 3725 seconds gives 1 hour, 2 minutes and 5 seconds.
     */
    private void showTime(long time) {
        long s = time % 60;
        long m = (time / 60) % 60;
        long h = time / 3600;

        hourEdit.setText("" + h);
        minuteEdit.setText("" + m);
        secondEdit.setText("" + s);
    }

    /**
     * The filter matches the alarm editor's: no slave, no comm address or a slave type above 3 is
     * skipped, and only channels in state 4 are kept. The argument is the action position to
     * restore when editing.
     */
    private void loadDevices(int selection) {
        deviceItems.clear();

        ArrayList<String> deviceNames = new ArrayList<String>();
        ArrayList<GroupCtrlItem> items = CoreData.getFirstGroup().getItems();
        for (GroupCtrlItem item : items) {
            //  Validate device for Type & connection STUFF:
            if (null == item.getSlave() || null == item.getSlave().getCommAddr() || (item.getSlave().getSlaveType() > 3)) {
                if (null != item.getSlave()) {
                    Log.d(TAG, "Skipped timer for device: " + item.getSlave().describe());
                }
                continue;
            }

            CommChannel ch = CoreData.getInstance().connManager.getConnectionInfo(item.getSlave().getCommAddr());
            if ((null != ch) && ch.getState() == 4) {
                deviceItems.add(item);
                deviceNames.add(item.getSlave().getName());
            }
        }

        // With no devices no adapter is set, so the spinner keeps whatever adapter it had.
        if (deviceNames.size() > 0) {
            deviceSpinner.setAdapter(new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_dropdown_item, deviceNames));
        } else {
            Toast.makeText(getActivity(), R.string.no_connected_bulb, Toast.LENGTH_SHORT).show();
        }

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.timer_tasks, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        actionSpinner.setAdapter(adapter);

        Log.d(TAG, "connected device count:" + deviceNames.size());

        if(startWithId != 0) {
            // Only edits restore a selection. The name list is passed so the saved device can be
            // matched by name once the spinners are ready.
            TaskPool.getQueue().postDelayed(new SelectionPoster(this, deviceNames, selection)
                    , 1500);
        }
    }

    private void setActionPos(int position) {
        Log.i(TAG, "onActionListItemSelected, pos:" + position);
        actionPos = position;
    }

    /**
     * Positions beyond deviceItems are ignored, leaving the earlier selection in place.
     */
    private void selectDevice(int id) {

        Log.i(TAG, "onDevListItemSelected, pos:" + id);

        if (id < deviceItems.size()) {
            selectedItem = (GroupCtrlItem) deviceItems.get(id);
        }
    }

   @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 View view = inflater.inflate(R.layout.frag_timer_add_countdown_timer, container, false);
		
		addView = (TextView) view.findViewById(R.id.tv_add_op);
		cancelView = (TextView) view.findViewById(R.id.tv_cancle_op);
		taskNameEdit = (EditText) view.findViewById(R.id.edt_countdown_task_name);
		hourEdit = (EditText) view.findViewById(R.id.edt_hour);
		minuteEdit = (EditText) view.findViewById(R.id.edt_minute);
		secondEdit = (EditText) view.findViewById(R.id.edt_second);

		// One stateless filter instance is shared by all three fields, so each of them accepts 0
		// to 59.
		RangeInputFilter rangeFilter = new RangeInputFilter(0, 59);
		hourEdit.setFilters(new InputFilter[] { rangeFilter });
        minuteEdit.setFilters(new InputFilter[] { rangeFilter });
        secondEdit.setFilters(new InputFilter[] { rangeFilter });

		addView.setOnClickListener(this);
		cancelView.setOnClickListener(this);

        deviceSpinner = (Spinner)view.findViewById(R.id.sp_device_list);
        actionSpinner = (Spinner)view.findViewById(R.id.sp_action_list);
        deviceSpinner.setOnItemSelectedListener(this);
        actionSpinner.setOnItemSelectedListener(this);

        loadFromIntent();

        return view;
    }

    /**
     * Unlike the alarm editor, nothing is reloaded on resume.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_add_op) {
            saveAndReturn();
        } else if (id == R.id.tv_cancle_op) {
            cancel();
        }
    }

    @Override
    public void onItemSelected(AdapterView adapterView, View view, int pos, long id) {
        int spinnerId = adapterView.getId();
        if (spinnerId == R.id.sp_device_list) {
            selectDevice(pos);
        } else if (spinnerId == R.id.sp_action_list) {
            setActionPos(pos);
        }
    }

    public void onNothingSelected(AdapterView adapterView) {
    }

    /**
     *  Input range filter class.
     */
    public static class RangeInputFilter implements InputFilter {
        /**
         * Inclusive bounds; the order of min and max does not matter to isInRange.
         */
        private int min;
        private int max;

        public RangeInputFilter(int min, int max) {
            this.min = min;
            this.max = max;
        }

        /**
         * Tests c against the inclusive range between a and b in either order, so (0, 59) and (59,
         * 0) behave the same.
         */
        private boolean isInRange(int a, int b, int c) {
            return ((b > a) ? (c >= a && c <= b) : (c >= b && c <= a));
        }

        /**
         * Accepts an edit only if the whole resulting field text parses as an integer in range.
         * With max 23, typing 5 after 2 gives 25 and is rejected, while typing 3 gives 23 and is
         * kept.
         */
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // Rebuilds the text the field would hold: the part before the edit, the new
                // characters, then the part after the replaced range.
                int input = Integer.parseInt(dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length()));
                if (isInRange(min, max, input))
                    return null;
            } catch (NumberFormatException nfe) { }
            // An empty replacement drops the new characters; this also covers text that does not
            // parse.
            return "";
        }
    }
}
