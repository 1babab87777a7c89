/*
 * Rebuilds TimePicker.SavedState from a Parcel and allocates arrays of it, as Parcelable.Creator
 * requires. Each override forwards to a public helper that does the same work.
 */
package com.ws.up.ui.view;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * CREATOR's implementation for {@link TimePicker.SavedState}.
 */
final class SavedStateCreator implements Parcelable.Creator<TimePicker.SavedState> {

    @Override public TimePicker.SavedState createFromParcel(Parcel in) { return parseSavedState(in); }

    public TimePicker.SavedState parseSavedState(Parcel in) { return new TimePicker.SavedState(in); }

    @Override public TimePicker.SavedState[] newArray(int size) { return newSavedStateArray(size); }

    public TimePicker.SavedState[] newSavedStateArray(int size) { return new TimePicker.SavedState[size]; }
}
