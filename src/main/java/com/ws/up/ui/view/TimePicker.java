package com.ws.up.ui.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.ws.up.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Time picker view:
 * hours, minutes, seconds.
 */
public class TimePicker extends FrameLayout {

    /**
     * A no-op callback used in the constructor to avoid null checks
     * later in the code.
     */
    private static final TimeChangedListener defaultListener = new NoOpTimeChangedListener();

    /**
     * Update hours.
     */
    private final NumberPicker hourPicker;

    /**
     * Update minutes.
     */
    private final NumberPicker minutePicker;

    /**
     * Update seconds.
     */
    private final NumberPicker secondsPicker;

    /** The hours, between 0 and 23. */
    int hour = 0;
    /** The minutes. */
    int minute = 0;
    /** The seconds. */
    int seconds = 0;

    /** Flag to set 24H or 12H cycle. */
    Boolean is24Hour = false;

    /** PM string. */
    private final String pmString;

    /** AM string. */
    private final String amString;

    /** Flag to indicate the morning for 12H cycle. */
    boolean isAm;

    /** Time changed listener. */
    private TimeChangedListener timeChangedListener;

    public TimePicker(Context context) {
        this(context, null);
    }

    public TimePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The layout must be inflated first so that findViewById can find the three pickers.
     */
    public TimePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Inflate the views, contained by this one per its layout file:
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.time_picker_widget, this, true);

        // Init the hourPicker:
        this.hourPicker = (NumberPicker) findViewById(R.id.hour);
        // The hour range is not set here. updateHourRange sets it below from is24Hour, which
        // starts false, giving 1 to 12.
        this.hourPicker.setOnValueChangedListener(new HourChangeListener(this));
      
        // Init the minutePicker:
        this.minutePicker = (NumberPicker) findViewById(R.id.minute);
        // Minutes and seconds always span 0 to 59 and are zero-padded, whatever the hour format.
        this.minutePicker.setMinValue(0);
        this.minutePicker.setMaxValue(59);
        this.minutePicker.setFormatter(twoDigitFormatter);
        this.minutePicker.setOnValueChangedListener(new MinuteChangeListener(this));

        // Init the secondsPicker:
        this.secondsPicker = (NumberPicker) findViewById(R.id.seconds);
        this.secondsPicker.setMinValue(0);
        this.secondsPicker.setMaxValue(59);
        this.secondsPicker.setFormatter(twoDigitFormatter);
        this.secondsPicker.setOnValueChangedListener(new SecondChangeListener(this));

        // Set the hours ranges related to the current format:
        updateHourRange();
        
        // Init the hours and minutes by the current time:
        Calendar instance = Calendar.getInstance();
        // This must come before the setters below, because each of them calls the listener.
        setOnTimeChangedListener(defaultListener);
        // HOUR_OF_DAY gives 0 to 23. updateHourPicker maps it to the 12-hour display.
        setCurrentHour(instance.get(Calendar.HOUR_OF_DAY));
        setCurrentMinute(instance.get(Calendar.MINUTE));
        setCurrentSecond(instance.get(Calendar.SECOND));

        // Set AM/PM by hour:
        isAm = hour < 12;

        // Set AM and PM Strings:
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] amPmStrings = dfs.getAmPmStrings();
        // Index 0 holds the AM marker and index 1 the PM marker, in the default locale.
        amString = amPmStrings[0];
        pmString = amPmStrings[1];

        // Propagate the disabled state to the pickers:
        if (!isEnabled()) setEnabled(false);
    }

    /**
     * Get the current hour.
     * @return Hour between 0 and 23
     */
    public Integer getCurrentHour() { return hour; }

    /**
     * Get the current minute.
     * @return Minute between 0 and 59
     */
    public Integer getCurrentMinute() { return minute; }

    /**
     * Get the current seconds.
     * @return Seconds between 0 and 59
     */
    public Integer getCurrentSeconds() { return seconds; }

    /**
     * The state of this view.
     */
    static class SavedState extends BaseSavedState {

        /**
         * CREATOR's implementation, needed per Parcelable interface.
         */
        public static final Creator CREATOR = new SavedStateCreator();

        /**
         * The saved hour and minute.
         */
        private final int hour;
        private final int minute;

        /**
         * Constructor called from {@link TimePicker#onSaveInstanceState()}.
         */
        private SavedState(Parcelable superState, int hour, int minute) {
            super(superState);
            this.hour = hour;
            this.minute = minute;
        }

        /**
         * Constructor called from {@link #CREATOR}.
         */
        SavedState(Parcel in) {
            super(in);
            // This must read in the same order writeToParcel writes: hour, then minute.
            this.hour = in.readInt();
            this.minute = in.readInt();
        }

        /**
         * Get the hour.
         *
         * @return The hour.
         */
        public int getHour() {
            return hour;
        }

        /**
         * Get the minute.
         *
         * @return The minute.
         */
        public int getMinute() {
            return minute;
        }

        /* (non-Javadoc)
         * @see android.view.View.BaseSavedState#writeToParcel(android.os.Parcel, int)
         */
        @Override public void writeToParcel(Parcel dest, int flags) {
            // The base state goes first, because the Parcel constructor reads it back first.
            super.writeToParcel(dest, flags);
            dest.writeInt(hour);
            dest.writeInt(minute);
        }
    }

    /**
     * Update the hour picker controls.
     */
    private void updateHourPicker() {
        // Adjust the hour to the current format to display correctly:
        int currentHour = hour;
        // For example, 13 shows as 1, 0 shows as 12, and 12 stays 12.
        if (!is24Hour) {
            if (currentHour > 12) { // Adjust afternoon or evening times in the 12H format:
                currentHour -= 12;
            } else if (currentHour == 0) { // Adjust midnight in the 12H format:
                currentHour = 12;
            }
        }
        hourPicker.setValue(currentHour);
        // isAm is taken from the 24-hour value, so 12 counts as PM.
        isAm = this.hour < 12;
        
        // Synchronize to subscribers:
        notifyTimeChanged();
    }

    /**
     * Update the hour range according to the format.
     */
    private void updateHourRange() {
        // NumberPicker keeps its value within min and max. The range must therefore match the
        // format before the hour value is set.
        if (is24Hour) {
            hourPicker.setMinValue(0);
            hourPicker.setMaxValue(23);
            hourPicker.setFormatter(twoDigitFormatter);
        } else {
            // Without a formatter, 12-hour values show as plain numbers, with no leading zero.
            hourPicker.setMinValue(1);
            hourPicker.setMaxValue(12);
            hourPicker.setFormatter(null);
        }
    }

    /**
     * Notify the time changed listener of the current time.
     */
    final void notifyTimeChanged() {
        // This relies on a non-null listener. The constructor installs a no-op one before any
        // setter runs.
        timeChangedListener.onTimeChanged(this, getCurrentHour(), getCurrentMinute(), getCurrentSeconds());
    }

    private void updateMinutePicker() {
        minutePicker.setValue(minute);
        timeChangedListener.onTimeChanged(this, getCurrentHour(), getCurrentMinute(), getCurrentSeconds());
    }

    private void updateSecondsPicker() {
        secondsPicker.setValue(seconds);
        timeChangedListener.onTimeChanged(this, getCurrentHour(), getCurrentMinute(), getCurrentSeconds());
    }

    /**
     * Whether in the 24-hour mode, or 12-hour mode with AM/PM.
     *
     * @return True if this is in 24-hour view else false.
     */
    public boolean is24HourView () {
        return is24Hour;
    }

    /**
     * Baselines line up with the hour picker's text.
     */
    @Override public int getBaseline() {
        return hourPicker.getBaseline();
    }

    /* (non-Javadoc)
     * @see android.view.View#onRestoreInstanceState(android.os.Parcelable)
     */
    @Override protected void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        setCurrentHour(savedState.getHour());
        setCurrentMinute(savedState.getMinute());
    }

    /* (non-Javadoc)
     * @see android.view.View#onSaveInstanceState()
     */
    @Override protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        return new SavedState(superState, hour, minute);
    }

    /** Set the current hour. */
    public void setCurrentHour(Integer currentHour) {
        // A 24-hour value from 0 to 23 is expected. It is stored unchecked, and a null argument
        // throws on unboxing.
        this.hour = currentHour;
        updateHourPicker();
    }

    /** Set the current minute. */
    public void setCurrentMinute(Integer currentMinute) {
        this.minute = currentMinute;
        updateMinutePicker();
    }

    /** Set the current seconds. */
    public void setCurrentSecond(Integer currentSeconds) {
        this.seconds = currentSeconds;
        updateSecondsPicker();
    }

    /* (non-Javadoc)
     * @see android.view.View#setEnabled(boolean)
     */
    @Override public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        minutePicker.setEnabled(enabled);
        hourPicker.setEnabled(enabled);
        secondsPicker.setEnabled(enabled);
    }

    /**
     * Set the 24 hour mode.
     * @param is24HourView true = 24 hour mode, else false.
     */
    public void setIs24HourView(Boolean is24HourView) {
        if (this.is24Hour != is24HourView) {
            this.is24Hour = is24HourView;
            // The range is rebuilt before the hour is redisplayed, so the new value is not clamped
            // to the old range.
            updateHourRange();
            updateHourPicker();
        }
    }

    /**
     * The callback interface used to indicate the time has been adjusted.
     */
    public interface TimeChangedListener {
      /**
       * Notifies that the time has been changed.
       *
       * @param view The view associated with this listener.
       * @param hour The current hour.
       * @param minute The current minute.
       * @param seconds The current seconds.
       */
      void onTimeChanged(TimePicker view, int hour, int minute, int seconds);
    }

    /**
     * Two-digit number formatter.
     */
    public static final NumberPicker.Formatter twoDigitFormatter = new TwoDigitFormatter();

    /**
     * Set callback when time is changed.
     * @param l The listener to set.
     */
    public void setOnTimeChangedListener(TimeChangedListener l) {
        // A null listener would make the next notification throw.
        this.timeChangedListener = l;
    }
	
}
