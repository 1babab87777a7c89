package com.ws.up.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.ws.up.R;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * A dialog wrapping a TimePicker. It mirrors the picker's time in its title and reports the time
 * only when confirmed.
 */
public class TimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener, TimePicker.TimeChangedListener {

    /**
     * The callback interface used to indicate the user is done
     * filling in the time (they clicked on the 'Set' button).
     */
    public interface TimeSetListener {
      /**
       * @param view The view associated with this listener.
       * @param hour The current hour.
       * @param minute The current minute.
       * @param seconds The current seconds.
       */
      void onTimeSet(TimePicker view, int hour, int minute, int seconds);
    }

    public boolean useSystemTimeFormat = true;

    private final TimePicker timePicker;
    private final TimeSetListener callback;

    /** The initial time and format. */
    int hour, minute, seconds;
    boolean is24Hour;
    private final DateFormat timeFormat;
    private final Calendar calendar;

    /**
     * A style id of 0 uses the default dialog theme.
     */
    public TimePickerDialog(Context context, TimeSetListener callBack, int hourOfDay, int minute, int seconds, boolean is24HourView) {
        this(context, 0, callBack, hourOfDay, minute, seconds, is24HourView);
    }

    public TimePickerDialog(Context context, int styleId, TimeSetListener callBack, int hourOfDay, int minute, int seconds, boolean is24HourView) {
        super(context, styleId);
      
        // This must run before the dialog's content is created.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
      
        this.callback = callBack;
        this.hour = hourOfDay;
        this.minute = minute;
        this.seconds = seconds;
        this.is24Hour = is24HourView;

        // Prepare the date format:
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        // Init the calendar.
        calendar = Calendar.getInstance();
          
        // The title is set before the picker exists. onTimeChanged keeps it in sync afterwards.
        updateTitle(this.hour, this.minute, this.seconds);
   
        setButton(context.getText(R.string.confirm), this);
        // A null listener means Cancel only dismisses the dialog.
        setButton2(context.getText(R.string.cancel), (OnClickListener)null);

        // Inflate an instance of this time picker:
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.time_picker_dialog, null);
        setView(view);
        timePicker = (TimePicker) view.findViewById(R.id.timePicker);
      
        // These setters run before the dialog registers itself, so they notify the picker's no-op
        // listener, not the title.
        timePicker.setCurrentHour(this.hour);
        timePicker.setCurrentMinute(this.minute);
        timePicker.setCurrentSecond(this.seconds);
        // Set after the hour, because a change of mode redisplays the current hour in the new
        // format.
        timePicker.setIs24HourView(this.is24Hour);

        timePicker.setOnTimeChangedListener(this);
        
    }

    /**
     * The calendar keeps its current date. Only the time fields change, for formatting.
     */
    public void updateTitle(int hour, int minute, int seconds) {
        // Update the dialog title:
        
        // Set time to calendar, from which the title is formatted:
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, seconds);
    
        // Update the title:
        if (useSystemTimeFormat) {
            // System time format, with the seconds appended:
            setTitle(timeFormat.format(calendar.getTime()) + ":" + String.format("%02d", seconds));
        } else { // Plain 24H time string:
            // Always 24-hour and zero-padded. For example, 9, 5 and 3 give "09:05:03".
            setTitle(String.format("%02d:%02d:%02d", hour, minute, seconds));
        }
      
    }

    // Used as a controller to sync the subscribed changes to the view
    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute, int sec) {
      updateTitle(hourOfDay, minute, sec);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (null != callback) {
          // Clearing focus commits any value being typed into a NumberPicker before the time is
          // read.
          timePicker.clearFocus();
          callback.onTimeSet(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute(), timePicker.getCurrentSeconds());
        }
    }
    
    @Override public void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      // These keys must match those written in onSaveInstanceState.
      int hour = savedInstanceState.getInt("hour");
      int minute = savedInstanceState.getInt("minute");
      int seconds = savedInstanceState.getInt("seconds");
      timePicker.setCurrentHour(hour);
      timePicker.setCurrentMinute(minute);
      timePicker.setCurrentSecond(seconds);
      timePicker.setIs24HourView(savedInstanceState.getBoolean("is24hour"));
      timePicker.setOnTimeChangedListener(this);
      // The title is refreshed with the restored values.
      updateTitle(hour, minute, seconds);
    }

    @Override public Bundle onSaveInstanceState() {
      Bundle state = super.onSaveInstanceState();
      state.putInt("hour", timePicker.getCurrentHour());
      state.putInt("minute", timePicker.getCurrentMinute());
      state.putInt("seconds", timePicker.getCurrentSeconds());
      state.putBoolean("is24hour", timePicker.is24HourView());
      return state;
    }
}
